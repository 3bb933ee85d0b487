// Stand-in for the device's VPN interface under the host (Robolectric has none): the Builder keeps
// what the app asks of the interface (addresses and the like go through Android's own parsing,
// which the host's Java lacks), and establish() hands back a descriptor over a file that stands
// for the interface. Each frame on it is a byte that says who wrote it, the packet's two-byte
// length and the packet: a run puts packets in with send() and the Go core stand-in reads them
// from the descriptor; what the core writes back is kept apart by its first byte, and a run reads
// it with received(). As on a phone, there is no interface until the user has given consent.
package io.github.bravonia.correctip.host;

import android.net.IpPrefix;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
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
    /** The first byte of a frame: put in by a run, or written by the core. */
    public static final int FROM_RUN = 0, FROM_CORE = 1;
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
        // One write, so a frame never mixes with one the core writes at the same time.
        try (FileOutputStream out = new FileOutputStream(device, true)) {
            out.write(frame(FROM_RUN, packet));
        }
    }

    /** [packet] as a frame on the interface: who wrote it, its two-byte length, the packet. */
    public static byte[] frame(int from, byte[] packet) {
        byte[] frame = new byte[packet.length + 3];
        frame[0] = (byte) from;
        frame[1] = (byte) (packet.length >> 8);
        frame[2] = (byte) packet.length;
        System.arraycopy(packet, 0, frame, 3, packet.length);
        return frame;
    }

    /** The packets the core has written to the interface established last, in order. */
    public static synchronized List<byte[]> received() throws IOException {
        List<byte[]> packets = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(device))) {
            while (in.available() >= 3) {
                int from = in.readUnsignedByte();
                byte[] packet = new byte[in.readUnsignedShort()];
                in.readFully(packet);
                if (from == FROM_CORE) packets.add(packet);
            }
        }
        return packets;
    }
}
