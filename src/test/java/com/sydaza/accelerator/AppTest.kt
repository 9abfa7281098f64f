/*
 * Robolectric tests that start the app's main activity and call its method channels through the
 * engine: the platform version, the ping and the view factories. answer waits for replies that
 * arrive later from another thread, polling the future and running the main looper in between.
 */
package com.sydaza.accelerator

import android.os.Looper
import com.fenrirex.txr.txrappplus.circlemenu.SuperCircleMenuFactory
import com.fenrirex.txr.txrappplus.supertagcloud.SuperTagCloudFactory
import com.fenrirex.txr.txrappplus.supertagcloud.SuperTagCloudPlugin
import com.sydaza.txraccelerator.MainActivity
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CompletableFuture

/** Waits as Dart does for a call's answer, running what the plugin posts back to the main thread. */
internal fun answer(call: CompletableFuture<*>): Any? {
    // Up to 3000 rounds of 10 ms, about 30 s in all; each round runs the main looper so a reply
    // posted there can complete the future.
    repeat(3000) {
        // get rethrows a failed call as an ExecutionException.
        if (call.isDone) return call.get()
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
    throw AssertionError("no answer in 30 s")
}

/** The app starts in its host, and the ping and platform-version channels answer. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine

    @Test
    fun startAttachesBothPluginsWithTheirChannelsAndViews() {
        // getNow(null) reads the answer only if it is already there, so this also checks that the
        // version is answered at once.
        assertTrue(engine.invokeMethod("supertagcloud", "getPlatformVersion", null).getNow(null) is String)
        // Both view types are taken, so a second factory for either is refused.
        assertFalse(engine.registerViewFactory("com.fenrirex.txr/supertagcloud", SuperTagCloudFactory(engine)))
        assertFalse(engine.registerViewFactory("com.fenrirex.txr/supercirclemenu", SuperCircleMenuFactory(engine)))
    }

    @Test
    fun pingAnswersWholeMillisecondsOrNothingForAnUnknownHost() {
        val ping = "com.fenrirex.txr/super_ping_method"
        val call = engine.invokeMethod(ping, "getDuration", mapOf("ip" to "127.0.0.1"))
        // The ping runs off the main thread, so the call returns before its answer.
        assertFalse(call.isDone)
        val duration = answer(call) as String
        // If the duration contains anything but digits, it is shown as the failure message.
        assertTrue(duration, duration.matches(Regex("\\d+")))
        // A name under .invalid does not resolve, and the answer is an empty string rather than an
        // error.
        assertEquals("", answer(engine.invokeMethod(ping, "getDuration", mapOf("ip" to "no-such-host.invalid"))))
        assertSame(FlutterEngine.NOT_IMPLEMENTED, engine.invokeMethod(ping, "getAverage", null).getNow(null))
    }

    @Test
    fun platformVersionAnswersAndOtherMethodsAreNotImplemented() {
        assertEquals("Android 15", engine.invokeMethod("supertagcloud", "getPlatformVersion", null).getNow(null))
        assertSame(FlutterEngine.NOT_IMPLEMENTED, engine.invokeMethod("supertagcloud", "getBatteryLevel", null).getNow(null))
    }

    @Test
    fun platformVersionThroughTheV1Registrar() {
        // A second engine on the same context, so the static registration path is tested on its
        // own.
        val host = FlutterEngine(engine.flutterView.context)
        SuperTagCloudPlugin.registerWith(host)
        assertEquals("Android 15", host.invokeMethod("supertagcloud", "getPlatformVersion", null).getNow(null))
    }
}
