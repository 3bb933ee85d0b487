// Stand-in for the device's VPN interface under the host (Robolectric has none): the Builder keeps
// what the app asks of the interface (addresses and the like go through Android's own parsing,
// which the host's Java lacks), and establish() hands back a descriptor over a file that stands
// for the interface. A run puts packets in with send(), each behind its two-byte length, and the
// Go core stand-in reads them from the descriptor. As on a phone, there is no interface until the
// user has given consent.
package io.github.bravonia.correctip.host;

import android.net.IpPrefix;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class HostVpn {
    private static volatile File device;
    /** What the interface established last was built with: addresses, routes, excluded routes, DNS. */
    public static volatile List<String> addresses, routes, excluded, dns;

    @RealObject private VpnService.Builder real;
    private final List<String> myAddresses = new ArrayList<>(), myRoutes = new ArrayList<>();
    private final List<String> myExcluded = new ArrayList<>(), myDns = new ArrayList<>();

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        myAddresses.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        myRoutes.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder excludeRoute(IpPrefix prefix) {
        myExcluded.add(prefix.getAddress().getHostAddress() + "/" + prefix.getPrefixLength());
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        myDns.add(address);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        File file = File.createTempFile("tun", null, RuntimeEnvironment.getApplication().getCacheDir());
        addresses = myAddresses;
        routes = myRoutes;
        excluded = myExcluded;
        dns = myDns;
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
