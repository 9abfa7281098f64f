// Stand-in for the VPN core `cymetix` (a native library that can't be had here): a small working
// replacement. runJvpn asks the management server for the tunnel config over TCP, startSocks and
// inputPacket carry packets to and from the data address over UDP, stopJvpn closes it all.
// Its peer here is AcceleratorServer. Protocol, one text line each way, fields tab-separated:
//   request  lineId sn token dlrate uprate
//   reply    vpnIp dataIp dataPort mask maskLen
package cymetix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class Cymetix {
    public static final long STATUS_STOPPED = 0;
    public static final long STATUS_CONNECTING = 1;
    public static final long STATUS_CONNECTED = 2;

    private static volatile JvpnStatusChange statusChange;
    private static volatile DatagramSocket dataSocket;

    private Cymetix() {
    }

    /** Reports each status change and calls connectSuccess on this thread; returns when it does. */
    public static void runJvpn(String mgmtIp, int mgmtPort, long lineId, String sn, String token,
                               int dlrate, int uprate, ConnectSuccess connectSuccess,
                               JvpnStatusChange statusChange) throws IOException {
        Cymetix.statusChange = statusChange;
        statusChange.change(STATUS_CONNECTING);
        String[] config;
        try (Socket mgmt = new Socket(mgmtIp, mgmtPort)) {
            PrintWriter out = new PrintWriter(mgmt.getOutputStream(), true, StandardCharsets.UTF_8);
            out.println(String.join("\t", String.valueOf(lineId), sn, token,
                    String.valueOf(dlrate), String.valueOf(uprate)));
            String reply = new BufferedReader(new InputStreamReader(mgmt.getInputStream(),
                    StandardCharsets.UTF_8)).readLine();
            if (reply == null) throw new IOException("management server closed without a config");
            config = reply.split("\t");
            DatagramSocket socket = new DatagramSocket();
            socket.connect(new InetSocketAddress(config[1], Integer.parseInt(config[2])));
            dataSocket = socket;
        } catch (IOException e) {
            statusChange.change(STATUS_STOPPED);
            throw e;
        }
        statusChange.change(STATUS_CONNECTED);
        connectSuccess.returnConfig(config[0], config[1], Long.parseLong(config[2]), config[3],
                Long.parseLong(config[4]));
    }

    /** Hands every packet that comes back from the data address to flow, on a thread of its own. */
    public static void startSocks(PacketFlow flow) {
        DatagramSocket socket = dataSocket;
        Thread receiver = new Thread(() -> {
            byte[] buffer = new byte[65535];
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    flow.writePacket(Arrays.copyOf(buffer, packet.getLength()));
                }
            } catch (IOException closed) {
                // stopJvpn closed the socket
            }
        }, "cymetix-socks");
        receiver.setDaemon(true);
        receiver.start();
    }

    /** Sends data, one IPv4 packet. */
    public static void inputPacket(byte[] data) throws IOException {
        dataSocket.send(new DatagramPacket(data, data.length));
    }

    public static void stopJvpn() {
        DatagramSocket socket = dataSocket;
        if (socket != null) socket.close();
        JvpnStatusChange change = statusChange;
        if (change != null) change.change(STATUS_STOPPED);
    }
}
