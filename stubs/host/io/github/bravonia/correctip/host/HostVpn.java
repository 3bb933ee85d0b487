// Stand-in for the device's VPN interface under the host (Robolectric has none): establish()
// hands back a descriptor over a file that stands for the interface. A run puts packets in with
// send(), each behind its two-byte length, and the Go core stand-in reads them from the
// descriptor. As on a phone, there is no interface until the user has given consent.
package io.github.bravonia.correctip.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VpnService.Builder.class)
public class HostVpn {
    private static volatile File device;

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        File file = File.createTempFile("tun", null, RuntimeEnvironment.getApplication().getCacheDir());
        device = file;
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    /** Puts a packet into the interface established last. */
    public static synchronized void send(byte[] packet) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(device, true))) {
            out.writeShort(packet.length);
            out.write(packet);
        }
    }
}
