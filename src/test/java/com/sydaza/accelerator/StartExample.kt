/*
 * Walks through the app's Dart-facing jobs in one Robolectric run and prints each result: two
 * pings, the platform version, a tap on a tag cloud tag, a tap on a circle menu item, and a VPN
 * session against a local AcceleratorServer. The VPN part connects the service and pushes one TCP
 * SYN into the tunnel. It then reads the packet that comes back and waits for the destination to
 * be recorded. Finally it disconnects and checks that the tunnel end is closed.
 */
package com.sydaza.accelerator

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.drake.channel.receivers
import com.fenrirex.txr.txrappplus.R
import com.sydaza.accelerator.vpn.JvpnPreConfig
import com.sydaza.accelerator.vpn.JvpnService
import com.sydaza.txraccelerator.MainActivity
import cymetix.AcceleratorServer
import device.ShadowVpnServiceBuilder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.DataInputStream
import java.nio.ByteBuffer

/**
 * Starts the app in its host and plays the Dart side once for each job, printing what comes back.
 * Not part of the test run: README gives the command.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine
        val ping = "com.fenrirex.txr/super_ping_method"
        println("ping 127.0.0.1 -> \"${answer(engine.invokeMethod(ping, "getDuration", mapOf("ip" to "127.0.0.1")))}\"")
        println("ping no-such-host.invalid -> \"${answer(engine.invokeMethod(ping, "getDuration", mapOf("ip" to "no-such-host.invalid")))}\"")
        println("getPlatformVersion -> ${engine.invokeMethod("supertagcloud", "getPlatformVersion", null).getNow(null)}")

        val tags = listOf("Games", "Video", "Music").mapIndexed { i, t -> mapOf("type" to i + 1, "icon" to "x", "title" to t) }
        val cloud = engine.createView("com.fenrirex.txr/supertagcloud", 1, mapOf("funcList" to tags,
            "iconWidth" to 40.0, "iconHeight" to 40.0, "titleSize" to 14.0, "titleColor" to "#FF3366")).view as ViewGroup
        engine.listen("com.fenrirex.txr/supertagcloud_click_item") { println("tag cloud: tapped Video -> $it") }
        shadowOf(Looper.getMainLooper()).idle()
        // Tag 1 is Video, so the listener prints type 2.
        cloud.getChildAt(1).performClick()

        val items = (0..7).map { mapOf("icon" to "ic_x", "title" to "Item $it", "type" to 100 + it) }
        // Decoded with Base64 default flags and used for all three backgrounds.
        val png = android.util.Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0)
        val menu = engine.createView("com.fenrirex.txr/supercirclemenu", 2, mapOf("funcList" to items,
            "bgCenter" to png, "bgItem" to png, "bgRing" to png, "mainColor" to "FF8800")).view.findViewById<ViewGroup>(R.id.ll_q2)
        engine.listen("com.fenrirex.txr/supercirclemenu_click_item") { println("circle menu: tapped Item 2 -> $it") }
        shadowOf(Looper.getMainLooper()).idle()
        // Ring child 1 holds Item 2, so the menu sends type 102.
        menu.getChildAt(1).findViewById<View>(R.id.img_bg).performClick()

        // use closes the server when the block ends, also after an exception.
        AcceleratorServer().use { server ->
            receivers += { println("vpn event -> $it") }
            val service = Robolectric.buildService(JvpnService::class.java).create().get()
            service.onStartCommand(Intent().putExtra(JvpnService.TAG, JvpnService.ACTION_CONNECT).putExtra(JvpnService.JVPN_PRE_CONFIG,
                JvpnPreConfig(mgmtIp = "127.0.0.1", mgmtPort = server.port, dns = "1.1.1.1", lineId = 7, token = "t")), 0, 1)
            // The connect completes asynchronously, so the loop waits until a tunnel has been
            // built.
            while (ShadowVpnServiceBuilder.last == null) Thread.sleep(10)
            val tunnel = ShadowVpnServiceBuilder.last!!.tunnel
            // A TCP SYN from 10.8.0.2:40000 to 198.51.100.7:443
            val syn = "4500002800000000400600000a080002c63364079c4001bb00000000000000005002ffff00000000"
            // Each pair of hex digits becomes one byte, 40 bytes in all.
            tunnel.write(ByteBuffer.wrap(syn.chunked(2).map { it.toInt(16).toByte() }.toByteArray()))
            // readFully blocks until all 40 bytes of the reply have arrived.
            val reply = ByteArray(40).also { DataInputStream(tunnel.socket().getInputStream()).readFully(it) }
            println("vpn: packet back from the tunnel -> ${reply.joinToString("") { "%02x".format(it) }}")
            // The destination is recorded separately from the reply, so it is waited for on its
            // own.
            while (MyApp.inst.ipSet.isEmpty()) Thread.sleep(10)
            println("vpn: destinations -> ${MyApp.inst.ipSet}")
            service.onStartCommand(Intent().putExtra(JvpnService.TAG, JvpnService.ACTION_DISCONNECT), 0, 2)
            // A read of -1 means the app's end of the tunnel is closed.
            println("vpn: stopped -> ${shadowOf(service).isStoppedBySelf}, tunnel closed -> ${tunnel.read(ByteBuffer.allocate(1)) == -1}")
        }
    }
}
