// Stand-in for the accelerator's servers (not to be had here), the peer of the Cymetix stand-in:
// on loopback, a management port that answers each request line with a tunnel config naming its
// own UDP data port, and that data port, which sends each IPv4 packet back with source and
// destination (addresses and TCP/UDP ports) swapped. Tests and the start example run it in-process.
package cymetix;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class AcceleratorServer implements Closeable {
    private static final String VPN_IP = "10.8.0.2";
    private static final String MASK = "255.255.255.0";
    private static final int MASK_LEN = 24;

    private final ServerSocket mgmt;
    private final DatagramSocket data;

    public AcceleratorServer() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        mgmt = new ServerSocket(0, 50, loopback);
        data = new DatagramSocket(0, loopback);
        start(this::serveConfigs, "accelerator-mgmt");
        start(this::echoPackets, "accelerator-data");
    }

    /** The management port, for JvpnPreConfig.mgmtPort. */
    public int getPort() {
        return mgmt.getLocalPort();
    }

    private static void start(Runnable loop, String name) {
        Thread thread = new Thread(loop, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void serveConfigs() {
        while (!mgmt.isClosed()) {
            try (Socket client = mgmt.accept()) {
                String request = new BufferedReader(new InputStreamReader(client.getInputStream(),
                        StandardCharsets.UTF_8)).readLine();
                if (request == null) continue;
                new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8).println(
                        String.join("\t", VPN_IP, data.getLocalAddress().getHostAddress(),
                                String.valueOf(data.getLocalPort()), MASK, String.valueOf(MASK_LEN)));
            } catch (IOException e) {
                // closed, or a client that went away
            }
        }
    }

    private void echoPackets() {
        byte[] buffer = new byte[65535];
        while (!data.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                data.receive(packet);
                swap(buffer, 12, 16, 4);
                int transport = (buffer[0] & 0x0f) * 4;
                swap(buffer, transport, transport + 2, 2);
                data.send(new DatagramPacket(buffer, packet.getLength(), packet.getSocketAddress()));
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Swapping source and destination leaves the IP and TCP/UDP checksums valid. */
    private static void swap(byte[] bytes, int a, int b, int length) {
        for (int i = 0; i < length; i++) {
            byte t = bytes[a + i];
            bytes[a + i] = bytes[b + i];
            bytes[b + i] = t;
        }
    }

    @Override
    public void close() {
        try {
            mgmt.close();
        } catch (IOException ignored) {
            // already closed
        }
        data.close();
    }
}
