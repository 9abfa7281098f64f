/*
 * Runs one tunnel session as a Runnable. connect() passes the pre-configuration to the native
 * Cymetix layer, which reports the tunnel parameters and status changes back through callbacks.
 * When the parameters arrive, configure() builds and establishes the VPN interface, and packets
 * from the native side are written into it. A polling loop then reads outgoing packets, hands them
 * to the native side and records their destinations in the app-wide set. The volatile stopped
 * flag, set by disconnect(), ends that loop and silences the writer.
 */
package com.sydaza.accelerator.vpn

import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import com.drake.channel.sendEvent
import com.sydaza.accelerator.MyApp
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import cymetix.ConnectSuccess
import cymetix.JvpnStatusChange
import cymetix.PacketFlow
import cymetix.Cymetix

class JvpnConnection(
    service: JvpnService?,
    preConfig: JvpnPreConfig,
    packages: Set<String>?
) : Runnable{

    val TAG = javaClass.name

    private var mService: JvpnService? = service
    private var mPreConfig: JvpnPreConfig = preConfig
    private var mPackages: Set<String>? = packages
    private var mOnEstablishListener: ((ParcelFileDescriptor) -> Unit)? = null
    lateinit var mConfig: JvpnConfig
    /**
     * The read loop and the write callback both check this flag; volatile makes a change made by
     * disconnect() visible to them.
     */
    @Volatile var stopped = false

    /**
     * Five milliseconds: the sleep after a loop pass that read nothing.
     */
    val IDLE_INTERVAL_MS = TimeUnit.MILLISECONDS.toMillis(5)

    /**
     * Only these three exception types are caught and printed; any other exception escapes run().
     */
    override fun run() {
        try {
            connect()
        }catch (e: IOException){
            e.printStackTrace()
        }catch (e: PackageManager.NameNotFoundException){
            e.printStackTrace()
        }catch (e: InterruptedException){
            e.printStackTrace()
        }
    }

    private fun connect(){

        // The read loop runs inside returnConfig, so that callback does not return until stopped
        // is set.
        Cymetix.runJvpn(
            mPreConfig.mgmtIp,
            mPreConfig.mgmtPort,
            mPreConfig.lineId,
            mPreConfig.sn,
            mPreConfig.token,
            mPreConfig.dlrate,
            mPreConfig.uprate,
            object : ConnectSuccess {
                override fun returnConfig(
                    vpnIp: String?,
                    dataIp: String?,
                    dataPort: Long,
                    mask: String?,
                    maskLen: Long
                ) {
                    // Each !! throws if the native side passes a null; Long values are narrowed
                    // with toInt().
                    mConfig = JvpnConfig(
                        vpnIp!!, dataIp!!, dataPort.toInt(), mask!!, maskLen.toInt()
                    )
                    val descriptor = configure(mConfig)
                    Log.d(TAG, "VPN Created")
                    // Both streams wrap the same tunnel descriptor: the channel reads packets
                    // leaving the device, and the output stream injects reply packets.
                    val inVPN = FileInputStream(descriptor.fileDescriptor).channel
                    val outVPN = FileOutputStream(descriptor.fileDescriptor)
                    Cymetix.startSocks(object : PacketFlow {
                        override fun writePacket(data: ByteArray) {
                            try {
                                // After disconnect(), packets from the native side are dropped
                                // instead of being written to the tunnel.
                                if (stopped) {
                                    return
                                }
                                outVPN.write(data)
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }
                    })
                    Log.d(TAG, "Socks5 Created")
                    // A single pooled buffer is reused for every read, so it must be cleared after
                    // each packet for the next read to start at position zero.
                    val bufferToMs = ByteBufferPool.acquire()
                    while (!stopped) {
                        var idle = true

                        try {
                            val readBytes = inVPN.read(bufferToMs)
                            if (readBytes > 0) {
                                // flip() limits the buffer to the bytes just read so that Packet
                                // parses only this packet; copyOf(readBytes) copies the same span,
                                // so a 60-byte read passes bytes 0 to 59.
                                bufferToMs.flip()
                                Cymetix.inputPacket(bufferToMs.array().copyOf(readBytes))
                                idle = false
                                try {
                                    // Record the destination of each outgoing TCP/UDP packet
                                    val packet = Packet(bufferToMs)
                                    // Only TCP and UDP packets are recorded; other protocols are
                                    // still forwarded but are not added to ipSet.
                                    if (packet.isTCP){
                                        MyApp.inst.ipSet.add(DestIp(
                                            packet.ip4Header.destinationAddress.hostAddress,
                                            if (!packet.isTCP()) "UDP" else "TCP",
                                            packet.tcpHeader.destinationPort
                                        ))
                                    }else if(packet.isUDP){
                                        MyApp.inst.ipSet.add(DestIp(
                                            packet.ip4Header.destinationAddress.hostAddress,
                                            if (!packet.isTCP()) "UDP" else "TCP",
                                            packet.udpHeader.destinationPort
                                        ))
                                    }
                                }catch (e: Exception){
                                    e.printStackTrace()
                                }
                                // This still runs when parsing fails, because the inner catch
                                // swallows that error.
                                bufferToMs.clear()
                            }

                            // Sleeping only when nothing was read keeps the loop from spinning
                            // while the tunnel is quiet.
                            if (idle) {
                                Thread.sleep(IDLE_INTERVAL_MS)
                            }
                        } catch (e: Exception) {
                            Log.i(TAG, "WriteVpnThread fail", e)
                        }
                    }
                }
            },
            object : JvpnStatusChange {
                override fun change(status: Long) {
                    // Status codes are narrowed to Int and posted as an event for any subscriber.
                    sendEvent(JvpnStatus(status.toInt()))
                }

            }
        )
    }

    /**
     * A null mService throws NullPointerException before the builder is touched.
     */
    internal fun configure(c: JvpnConfig): ParcelFileDescriptor {
        val service = mService ?: throw NullPointerException()
        val builder = service.Builder()

        builder.setMtu(1412)
        builder.addAddress(c.mVpnIp, c.mMaskLen)
        // use selects the routing: 1 applies only the router table, 2 routes all IPv4 traffic but
        // only for the listed apps, and any other value applies both.
        when (mPreConfig.use) {
            1 -> forRouter(builder)
            2 -> {
                builder.addRoute("0.0.0.0", 0)
                forApplication(builder)
            }
            else -> {
                forRouter(builder)
                forApplication(builder)
            }
        }
        builder.addDnsServer(mPreConfig.dns)
        builder.setSession("jvpn")

        val pfd =
            synchronized(service) {
                val pfd = builder.establish() ?: throw NullPointerException()
                mOnEstablishListener?.invoke(pfd)
                pfd
            }

        Log.i(TAG, "New interface: $pfd")
        return pfd
    }

    /**
     * An empty routerTable routes all IPv4 traffic, and the app excludes itself only when no
     * allowed-app list is set, so allowed and disallowed apps are never mixed on one builder.
     */
    private fun forRouter(builder: VpnService.Builder): Unit{
        if (mPreConfig.routerTable == "") {
            builder.addRoute("0.0.0.0", 0)

            if (mPreConfig.androidPackage == "" && Build.VERSION.SDK_INT >= 21) {
                builder.addDisallowedApplication(MyApp.inst.packageName)
            }
        } else {
            for (router in mPreConfig.routerTable.split(",")) {
                val temp = router.split("/")
                builder.addRoute(temp[0], temp[1].toInt())
            }
        }
    }

    private fun forApplication(builder: VpnService.Builder): Unit{
        if (mPreConfig.androidPackage != "") {
            // Each comma-separated name must be an installed package, or addAllowedApplication
            // throws NameNotFoundException; below API 21 the list is ignored.
            for (packageName in mPreConfig.androidPackage.split(",")) {
                if (Build.VERSION.SDK_INT >= 21) {
                    builder.addAllowedApplication(packageName)
                }
            }
        }
    }

    /**
     * The listener is only called if it is set before configure() runs.
     */
    fun setOnEstablishListener(listener: (ParcelFileDescriptor) -> Unit) {
        mOnEstablishListener = listener
    }

    fun disconnect(){
        // Because the flag is set first, writes that arrive while stopJvpn() runs are dropped.
        stopped = true
        Cymetix.stopJvpn()
    }
}
