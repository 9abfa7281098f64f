package com.sydaza.accelerator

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

/** Jobs 1, 2 and 5: the app starts in its host, and the ping and platform-version channels answer. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine

    @Test
    fun startAttachesBothPluginsWithTheirChannelsAndViews() {
        assertTrue(engine.invokeMethod("supertagcloud", "getPlatformVersion", null) is String)
        // Both view types are taken, so a second factory for either is refused.
        assertFalse(engine.registerViewFactory("com.fenrirex.txr/supertagcloud", SuperTagCloudFactory(engine)))
        assertFalse(engine.registerViewFactory("com.fenrirex.txr/supercirclemenu", SuperCircleMenuFactory(engine)))
    }

    @Test
    fun pingAnswersWholeMillisecondsOrNothingForAnUnknownHost() {
        val ping = "com.fenrirex.txr/super_ping_method"
        val duration = engine.invokeMethod(ping, "getDuration", mapOf("ip" to "127.0.0.1")) as String
        assertTrue(duration, duration.matches(Regex("\\d+")))
        assertEquals("", engine.invokeMethod(ping, "getDuration", mapOf("ip" to "no-such-host.invalid")))
    }

    @Test
    fun platformVersionAnswersAndOtherMethodsAreNotImplemented() {
        assertEquals("Android 15", engine.invokeMethod("supertagcloud", "getPlatformVersion", null))
        assertSame(FlutterEngine.NOT_IMPLEMENTED, engine.invokeMethod("supertagcloud", "getBatteryLevel", null))
    }

    @Test
    fun platformVersionThroughTheV1Registrar() {
        val host = FlutterEngine(engine.flutterView.context)
        SuperTagCloudPlugin.registerWith(host)
        assertEquals("Android 15", host.invokeMethod("supertagcloud", "getPlatformVersion", null))
    }
}
