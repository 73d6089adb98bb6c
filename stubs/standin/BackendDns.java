// STAND-IN (not part of the app): a tiny DNS server on BackendServer's address, port 53 (UDP), for the Qiniu SDK. The SDK
// (qiniu-android-sdk 7.0.9 with happy-dns 0.2.4) does not ask the JVM for upload.qiniu.com: its default
// Configuration queries the phone's DNS server (system property net.dns1) itself over UDP, then a public
// DNS server. The tests set net.dns1 to this server's address (Screens.phone) and it answers there with
// what the JVM's hosts file (stubs/hosts) says, so the upload reaches BackendServer like every other
// request and nothing leaves the machine. happy-dns takes an answer without a CNAME record for a
// hijacked one, so each answer is a CNAME to "standin.invalid" and its A record (TTL 600).
// Names the hosts file doesn't list get NXDOMAIN. Started by BackendServer.start() (best effort: port 53).
package standin;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

final class BackendDns {
    private static final byte[] TARGET = name("standin.invalid");
    private final DatagramSocket socket;

    BackendDns(String address) throws java.io.IOException {
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(address), 53));
        Thread t = new Thread(this::serve, "backend-standin-dns");
        t.setDaemon(true);
        t.start();
    }

    void stop() { socket.close(); }

    private void serve() {
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                byte[] answer = answer(java.util.Arrays.copyOf(p.getData(), p.getLength()));
                socket.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
            } catch (java.io.IOException | RuntimeException e) {
                // closed, or a query too odd to answer
            }
        }
    }

    private static byte[] answer(byte[] q) {
        StringBuilder host = new StringBuilder();
        int i = 12;
        for (int n; (n = q[i] & 0xff) != 0; i += n + 1) host.append(host.length() > 0 ? "." : "").append(new String(q, i + 1, n, StandardCharsets.US_ASCII));
        int qEnd = i + 5, type = (q[i + 1] & 0xff) << 8 | (q[i + 2] & 0xff);
        byte[] ip = null;
        try {
            InetAddress a = InetAddress.getByName(host.toString());
            if (a.getAddress().length == 4) ip = a.getAddress();
        } catch (java.io.IOException unknown) {
            // not in the hosts file
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(q[0]);
        out.write(q[1]);
        out.write(0x81);
        out.write(ip == null ? 0x83 : 0x80); // NXDOMAIN or no error
        out.writeBytes(new byte[] {0, 1, 0, (byte) (ip != null && type == 1 ? 2 : 0), 0, 0, 0, 0});
        out.write(q, 12, qEnd - 12);
        if (ip != null && type == 1) {
            out.writeBytes(new byte[] {(byte) 0xc0, 12, 0, 5, 0, 1, 0, 0, 2, 0x58, 0, (byte) TARGET.length});
            out.writeBytes(TARGET);
            out.writeBytes(TARGET);
            out.writeBytes(new byte[] {0, 1, 0, 1, 0, 0, 2, 0x58, 0, 4});
            out.writeBytes(ip);
        }
        return out.toByteArray();
    }

    private static byte[] name(String host) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String label : host.split("\\.")) {
            out.write(label.length());
            out.writeBytes(label.getBytes(StandardCharsets.US_ASCII));
        }
        out.write(0);
        return out.toByteArray();
    }
}
