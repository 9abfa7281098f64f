/*
 * Robolectric tests of JvpnService against a local AcceleratorServer. Connect builds a tunnel
 * through a shadowed VpnService.Builder, and the test writes raw IPv4 packets into the tunnel's
 * socket and reads them back. Disconnect, by command or by binder transaction, must stop the
 * service and close the tunnel. Status events reach the test through the shared receivers list,
 * which the test joins in @Before and leaves in @After so no other test's events get in.
 * ShadowVpnServiceBuilder.last holds the builder from the latest connect and is cleared before
 * each connect the test waits on.
 */
package com.sydaza.accelerator.vpn

import android.content.Intent
import android.os.IBinder
import android.os.Parcel
import com.drake.channel.receivers
import com.sydaza.accelerator.MyApp
import com.sydaza.txraccelerator.MainActivity
import cymetix.AcceleratorServer
import device.ShadowVpnServiceBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.DataInputStream
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

/** The VPN connects through the core, relays packets, disconnects; the two receivers. */
@RunWith(RobolectricTestRunner::class)
class VpnTest {
    private val server = AcceleratorServer()
    /**
     * A copy-on-write list, because events can arrive from other threads while the test reads it.
     */
    private val events = CopyOnWriteArrayList<Any>()
    /**
     * Kept in a field so that the same function object can be removed again in close.
     */
    private val receiver: (Any) -> Unit = { events += it }

    @Before
    fun listen() {
        receivers += receiver
        // Cleared so that connect waits for this test's builder and not one left by an earlier
        // test.
        ShadowVpnServiceBuilder.last = null
    }

    @After
    fun close() {
        receivers -= receiver
        server.close()
    }

    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    private fun command(cmd: String, config: JvpnPreConfig? = null) =
        Intent().putExtra(JvpnService.TAG, cmd).putExtra(JvpnService.JVPN_PRE_CONFIG, config)

    private fun config(use: Int = 1, routerTable: String = "", androidPackage: String = "") = JvpnPreConfig(
        mgmtIp = "127.0.0.1", mgmtPort = server.port, dns = "1.1.1.1", lineId = 7, token = "t",
        use = use, routerTable = routerTable, androidPackage = androidPackage
    )

    private fun connect(config: JvpnPreConfig): Pair<JvpnService, ShadowVpnServiceBuilder> {
        val service = Robolectric.buildService(JvpnService::class.java).create().get()
        service.onStartCommand(command(JvpnService.ACTION_CONNECT, config), 0, 1)
        await { ShadowVpnServiceBuilder.last != null }
        return service to ShadowVpnServiceBuilder.last!!
    }

    /** An IPv4 packet from 10.8.0.2:40000 with an empty TCP (SYN) or UDP header. */
    private fun packet(protocol: Int, dest: ByteArray, port: Int): ByteArray {
        // The TCP header is 20 bytes and the UDP header 8, so TCP packets are 40 bytes long and
        // UDP packets 28.
        val header = if (protocol == 6) 20 else 8
        val b = ByteBuffer.allocate(20 + header)
        b.put(0x45.toByte()).put(0).putShort((20 + header).toShort()).putInt(0).put(64).put(protocol.toByte())
            .putShort(0).put(byteArrayOf(10, 8, 0, 2)).put(dest).putShort(40000.toShort()).putShort(port.toShort())
        // Sequence and acknowledgement numbers 0, a data offset of 5 words, the SYN flag and a
        // window of 65535; a UDP header gets only its length, 8.
        if (protocol == 6) b.putInt(0).putInt(0).put(0x50).put(0x02).putShort(65535.toShort())
        else b.putShort(header.toShort())
        return b.array()
    }

    private fun roundTrip(tunnel: ShadowVpnServiceBuilder, packet: ByteArray): ByteArray {
        tunnel.tunnel.write(ByteBuffer.wrap(packet))
        val reply = ByteArray(packet.size)
        // Without a timeout, a lost reply would block the test for good.
        tunnel.tunnel.socket().soTimeout = 5000
        // readFully waits for exactly as many bytes as were sent.
        DataInputStream(tunnel.tunnel.socket().getInputStream()).readFully(reply)
        return reply
    }

    private fun assertDisconnected(service: JvpnService, tunnel: ShadowVpnServiceBuilder) {
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
        // The app's end of the tunnel is closed, so the test's end reads its end.
        assertEquals(-1, tunnel.tunnel.socket().getInputStream().read())
        // Status 0 must be the last event seen.
        await { events.last() == JvpnStatus(0) }
    }

    @Test
    fun connectRelaysATcpPacketBothWaysAndStopDisconnects() {
        val dest = byteArrayOf(198.toByte(), 51, 100, 7)
        val (service, tunnel) = connect(config())
        assertEquals(101, shadowOf(service).lastForegroundNotificationId)
        assertEquals(1412, tunnel.mtu)
        assertEquals(listOf("10.8.0.2/24"), tunnel.addresses)
        assertEquals(listOf("1.1.1.1"), tunnel.dnsServers)
        assertEquals("jvpn", tunnel.session)

        val reply = roundTrip(tunnel, packet(6, dest, 443))
        // The reply swaps the addresses: bytes 12 to 15 now hold the old destination and bytes 16
        // to 19 the old source, 10.8.0.2.
        assertEquals(listOf(dest.toList(), listOf<Byte>(10, 8, 0, 2)), listOf(reply.slice(12..15), reply.slice(16..19)))
        // Offset 20 is the reply's source port, which is the port the packet was sent to.
        assertEquals(443, ByteBuffer.wrap(reply).getShort(20).toInt())
        // The destination is recorded separately from the reply, so it is waited for.
        await { DestIp("198.51.100.7", "TCP", 443) in MyApp.inst.ipSet }
        assertEquals(listOf<Any>(JvpnStatus(1), JvpnStatus(2)), events)
        // A shorter packet next: only its own bytes go out and come back.
        assertEquals(53, ByteBuffer.wrap(roundTrip(tunnel, packet(17, dest, 53))).getShort(20).toInt())

        service.onStartCommand(command(JvpnService.ACTION_DISCONNECT), 0, 2)
        assertDisconnected(service, tunnel)
    }

    @Test
    fun theLastCallTransactionDisconnectsAndOtherCodesAreLeftAlone() {
        val (service, tunnel) = connect(config())
        val binder = service.onBind(Intent())
        // FIRST_CALL_TRANSACTION is not handled and leaves the service running.
        assertFalse(binder.transact(IBinder.FIRST_CALL_TRANSACTION, Parcel.obtain(), null, 0))
        assertFalse(shadowOf(service).isStoppedBySelf)
        assertTrue(binder.transact(IBinder.LAST_CALL_TRANSACTION, Parcel.obtain(), null, 0))
        assertDisconnected(service, tunnel)
    }

    @Test
    fun routesAndAppsFollowUseAndAUdpPacketIsRecordedAsUdp() {
        val (first, byTable) = connect(config(use = 1, routerTable = "10.1.0.0/16,10.2.0.0/16"))
        // The comma-separated table becomes one route per entry, and no app is excluded.
        assertEquals(listOf("10.1.0.0/16", "10.2.0.0/16"), byTable.routes)
        assertTrue(byTable.disallowedApplications.isEmpty())
        roundTrip(byTable, packet(17, byteArrayOf(203.toByte(), 0, 113, 9), 3074))
        await { DestIp("203.0.113.9", "UDP", 3074) in MyApp.inst.ipSet }
        first.onStartCommand(command(JvpnService.ACTION_DISCONNECT), 0, 2)

        ShadowVpnServiceBuilder.last = null
        val (second, everything) = connect(config(use = 1))
        // With use 1 and no table, all of IPv4 is routed and one package is kept out of the
        // tunnel.
        assertEquals(listOf("0.0.0.0/0"), everything.routes)
        assertEquals(listOf("com.sydaza.accelerator"), everything.disallowedApplications)
        second.onStartCommand(command(JvpnService.ACTION_DISCONNECT), 0, 2)

        ShadowVpnServiceBuilder.last = null
        val (third, apps) = connect(config(use = 2, androidPackage = "com.example.game,com.example.chat"))
        assertEquals(listOf("0.0.0.0/0"), apps.routes)
        // use 2 routes everything, but only for the listed apps.
        assertEquals(listOf("com.example.game", "com.example.chat"), apps.allowedApplications)
        assertTrue(apps.disallowedApplications.isEmpty())
        third.onStartCommand(command(JvpnService.ACTION_DISCONNECT), 0, 2)
    }

    @Test
    fun aCommandThatIsNeitherStartNorStopDoesNothing() {
        val service = Robolectric.buildService(JvpnService::class.java).create().get()
        // No tunnel, foreground notification or stop follows; 0 is what the shadow reports when no
        // notification was shown.
        service.onStartCommand(command("jvpn.action.PAUSE"), 0, 1)
        assertFalse(shadowOf(service).isStoppedBySelf)
        assertEquals(0, shadowOf(service).lastForegroundNotificationId)
        assertNull(ShadowVpnServiceBuilder.last)
    }

    @Test
    fun notificationReceiverOpensMainActivityWhenAliveElseTheLaunchIntent() {
        val app = RuntimeEnvironment.getApplication()
        JvpnService.NotificationReceiver().onReceive(app, Intent())
        // The first call finds the app running, so this is the branch for a live app.
        val alive = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, alive.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, alive.flags and Intent.FLAG_ACTIVITY_NEW_TASK)

        val activityManager = app.getSystemService(android.app.ActivityManager::class.java)
        // An empty process list makes the app count as not running.
        shadowOf(activityManager).setProcesses(emptyList())
        JvpnService.NotificationReceiver().onReceive(app, Intent())
        val dead = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, dead.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, dead.flags and Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
    }

    @Test
    fun connectivityReceiverLogsTheState() {
        // Called with a null context; the state extra is logged as the message.
        ConnectivityReceiver().onReceive(null, Intent().putExtra("connection_state", "CONNECTED"))
        assertTrue(ShadowLog.getLogsForTag("**************").any { it.msg == "CONNECTED" })
    }
}
