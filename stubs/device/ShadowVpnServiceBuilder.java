// Stand-in for the device's VPN interface: a Robolectric shadow of VpnService.Builder, loaded for
// every test through robolectric.properties. It records the MTU, address, routes, DNS servers,
// apps and session, and establish() returns a descriptor that is one end of a loopback socket
// pair; `tunnel` is the other end, where a test puts packets in and reads what comes back.
// Getting the descriptor of a socket needs --add-exports java.base/sun.nio.ch=ALL-UNNAMED.
package device;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Each builder call here only records its argument as text, without the checks of the platform's
 * Builder, which throws IllegalArgumentException for an address, prefix length or MTU it rejects.
 * This establish also always returns a descriptor, where the platform's returns null if the app's
 * VPN is not prepared or was revoked.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The builder of the interface established last. */
    public static volatile ShadowVpnServiceBuilder last;

    @RealObject
    private VpnService.Builder realBuilder;

    public int mtu;
    public String session;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowedApplications = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();
    /** The test's end of the tunnel. */
    public SocketChannel tunnel;

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        allowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException, ReflectiveOperationException {
        SocketChannel device;
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            tunnel = SocketChannel.open(server.getLocalAddress());
            device = server.accept();
        }
        FileDescriptor fd = (FileDescriptor) Class.forName("sun.nio.ch.SelChImpl")
                .getMethod("getFD").invoke(device);
        last = this;
        return new ParcelFileDescriptor((ParcelFileDescriptor) null) {
            @Override
            public FileDescriptor getFileDescriptor() {
                return fd;
            }

            @Override
            public void close() throws IOException {
                device.close();
            }
        };
    }
}
