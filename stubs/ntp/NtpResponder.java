// Stand-in for the NTP servers (pool.ntp.org can't be reached here): a small NTP responder on
// 127.0.0.1:123 that answers each request with the current time. stubs/hosts points the pool
// names at this machine (JVM setting jdk.net.hosts.file).
package ntp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class NtpResponder {
    /** Seconds from 1900 (NTP's epoch) to 1970 (Java's). */
    static final long SECONDS_1900_TO_1970 = 2208988800L;
    private static DatagramSocket sSocket;

    /** Starts the responder once per process; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (sSocket != null) return;
        sSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 123));
        Thread t = new Thread(NtpResponder::serve, "NtpResponder");
        t.setDaemon(true);
        t.start();
    }

    private static void serve() {
        byte[] buf = new byte[48];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                sSocket.receive(packet);
                long seconds = System.currentTimeMillis() / 1000 + SECONDS_1900_TO_1970;
                // Leap indicator 0, the client's version, mode 4 (server); stratum 1.
                buf[0] = (byte) ((buf[0] & 0x38) | 4);
                buf[1] = 1;
                for (int offset = 32; offset <= 40; offset += 8) { // receive and transmit timestamps
                    for (int i = 0; i < 4; i++) buf[offset + i] = (byte) (seconds >>> (24 - 8 * i));
                    for (int i = 4; i < 8; i++) buf[offset + i] = 0;
                }
                sSocket.send(new DatagramPacket(buf, 48, packet.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }
}
