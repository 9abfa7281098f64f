/*
 * An Android VpnService that runs one JvpnConnection on its own thread, started and stopped by
 * commands in the start Intent. A connect command reads the JvpnPreConfig extra, starts the
 * connection thread and then puts the service in the foreground with the cactus keep-alive. Two
 * atomic references hold the session: one for the thread still connecting and one for the
 * established thread with its tunnel descriptor. The establish callback moves the thread from the
 * first reference to the second. Replacing either reference interrupts the old thread, and
 * replacing the connection also closes the old descriptor. A disconnect command, or a binder call
 * with LAST_CALL_TRANSACTION, tears all of this down and stops the service.
 */
package com.sydaza.accelerator.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.VpnService
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.util.Log
import android.util.Pair

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

import com.gyf.cactus.ext.cactus
import com.gyf.cactus.ext.cactusUnregister
import com.sydaza.txraccelerator.MainActivity
import com.sydaza.accelerator.MyApp
import com.sydaza.accelerator.R
import com.sydaza.accelerator.utils.SystemUtils

import java.io.IOException
import java.util.HashSet
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

class JvpnService: VpnService() {
    /**
     * Kept so disconnect can reach the live connection; it is set in startVpn and cleared in
     * disconnect.
     */
    private var jvpnConnection:JvpnConnection? = null
    private var mConfigureIntent: PendingIntent? = null
    /**
     * Only assigned by a connect command, and startVpn reads it right after, so it must not be
     * touched before the first connect.
     */
    private lateinit var preConfig:JvpnPreConfig
    /**
     * Thread that has not reached onEstablish yet; the establish callback clears it.
     */
    private val mConnectingThread = AtomicReference<Thread>()
    private val mConnection = AtomicReference<Connection?>()
    private val mNextConnectionId = AtomicInteger(1)

    companion object {
        // Also used as the Intent extra key that carries the command string.
        val TAG="JvpnCmd"
        val JVPN_PRE_CONFIG = "JvpnPreConfig"

        //vpn key
        val ACTION_CONNECT = "jvpn.action.START"//连接
        val ACTION_DISCONNECT = "jvpn.action.STOP"//断开

    }

    /**
     * Only LAST_CALL_TRANSACTION is handled, and it disconnects; every other code returns false as
     * unhandled.
     */
    override fun onBind(intent: Intent?): IBinder {

        return object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                if (code == IBinder.LAST_CALL_TRANSACTION) {
                    disconnect()
                    return true
                }
                return false
            }
        }
    }

    /**
     * A missing or unknown command does nothing. START_NOT_STICKY keeps the system from restarting
     * the service after it is killed.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val command = intent.getStringExtra(TAG)
        if (command == ACTION_CONNECT) {
            // Casting to a non-null type throws if the extra is missing, so a connect command must
            // carry the config.
            preConfig = intent.getSerializableExtra(JVPN_PRE_CONFIG) as JvpnPreConfig

            mConfigureIntent = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
            startVpn()

            startForeground()
        } else if (command == ACTION_DISCONNECT)
            disconnect()
        return START_NOT_STICKY
    }

    private fun startForeground() {
        // Channels exist only from API 26. On older versions NotificationCompat ignores the
        // channel id.
        val cid = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createNotificationChannel("jvpn_service", "jvpn_service") else ""
        val localIntent = MyApp.inst.packageManager
            .getLaunchIntentForPackage(packageName)
        val pendingIntent = PendingIntent.getActivity(
            MyApp.inst, 101,
            localIntent, PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Uses the same id, 101, as the startForeground notification. The background audio
        // interval is 30 * 1000 = 30000 ms.
        cactus {
            setServiceId(101)                  // 前台通知id
            setPendingIntent(pendingIntent)              // 前台通知跳转的PendingIntent
            setTitle("示例加速器正在为您加速")                    // 前台通知title
            setSmallIcon(R.mipmap.ic_launcher)     // 前台通知smallIcon
            setContent("点击查看详情")                   // 前台通知content
            setMusicId(R.raw.cactus)                   // 背景音乐id
            setMusicInterval(30 * 1000L)               // 背景音乐播放时间间隔
            isDebug(false)                         // 是否开启debug调试
            addCallback({}, {})
        }
        startForeground(
            101, NotificationCompat.Builder(this, cid).
                setOngoing(true).setSmallIcon(R.mipmap.ic_launcher).
                setContentIntent(pendingIntent).setPriority(NotificationCompat.PRIORITY_MIN).
                setCategory(Notification.CATEGORY_SERVICE).setContentTitle("示例加速器正在为您加速").setContentText("点击查看详情").build()
        )

    }

    /**
     * IMPORTANCE_NONE keeps the channel silent. The returned id is passed to the notification
     * builder.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(channelId: String, channelName: String): String {
        val chan = NotificationChannel(
            channelId,
            channelName, NotificationManager.IMPORTANCE_NONE
        )
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(chan)
        return channelId
    }


    //启动vpn
    private fun startVpn(){
        VpnService.prepare(this)
        val allowedApp = HashSet<String>()
        // An empty allowed-app set is passed to the connection.
        val jvpnConnection = JvpnConnection(this, preConfig, allowedApp)
        this.jvpnConnection = jvpnConnection
        startConnection(jvpnConnection)
    }

    private fun startConnection(jvpnConnection:JvpnConnection) {
        // Start a new session by creating a new thread.
        val connectThread = Thread(jvpnConnection)
        // Replace any existing connecting thread with the  new one.
        setConnectingThread(connectThread)
        // Handler to mark as connected once onEstablish is called.
        jvpnConnection.setOnEstablishListener { tunInterface ->
            mConnectingThread.compareAndSet(connectThread, null)
            setConnection(Connection(connectThread, tunInterface))
        }
        // The listener is attached before start, so the establish callback cannot run first.
        connectThread.start()
    }

    /**
     * Atomic swap; passing null clears the slot and interrupts the thread that was there.
     */
    private fun setConnectingThread(thread: Thread?) {
        val oldThread = mConnectingThread.getAndSet(thread)
        if (oldThread != null) {
            oldThread.interrupt()
        }
    }

    /**
     * Interrupts the old thread before closing its tunnel descriptor. An IOException from close is
     * logged and not thrown.
     */
    private fun setConnection(connection: Connection?) {
        val oldConnection = mConnection.getAndSet(connection)
        if (oldConnection != null) {
            try {
                oldConnection.first?.interrupt()
                oldConnection.second?.close()
            } catch (e: IOException) {
                Log.e(TAG, "Closing VPN interface", e)
            }

        }
    }

    /**
     * Can run when nothing is connected, because each step handles null. Order: stop the
     * connection object, interrupt the connecting thread, close the tunnel, remove the
     * notification, unregister cactus, and finally stop the service.
     */
    private fun disconnect(){
       jvpnConnection?.disconnect()
        jvpnConnection = null
        setConnectingThread(null)
        setConnection(null)
        stopForeground(true)
        cactusUnregister()
        stopSelf()
    }

    /**
     * Pairs a connection thread with the tunnel descriptor handed to the establish listener; first
     * and second are read in setConnection.
     */
    private class Connection(thread: Thread, pfd: ParcelFileDescriptor) :
        Pair<Thread, ParcelFileDescriptor>(thread, pfd)

    /**
     * If the app process is alive, it opens MainActivity in a new task. Otherwise it starts the
     * package's launch intent with reset-task-if-needed.
     */
    class NotificationReceiver: BroadcastReceiver(){

        override fun onReceive(context: Context, intent: Intent?) {
            if (SystemUtils.isAppAlive(context, "com.sydaza.accelerator")) {
                Log.i("NotificationReceiver", "the app process is alive")
                val i = Intent(context, MainActivity::class.java)
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK;
                context.startActivities(arrayOf(i));
            } else {
                Log.i("NotificationReceiver", "the app process is dead")
                val launchIntent = context.packageManager.getLaunchIntentForPackage("com.sydaza.accelerator")
                launchIntent?.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                context.startActivity(launchIntent);
            }
        }

    }

}
