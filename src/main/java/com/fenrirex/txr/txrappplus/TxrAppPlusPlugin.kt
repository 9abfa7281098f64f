/*
 * Registers two native Flutter platform view factories and one method channel when the engine
 * attaches, all sharing the engine's messenger. Over that channel, a "getDuration" call carrying
 * an "ip" argument starts a background thread that runs SuperPing.ping and posts its value back as
 * the call's result; every other method name is answered as not implemented. Detaching from the
 * engine does nothing.
 */
package com.fenrirex.txr.txrappplus

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.fenrirex.txr.txrappplus.circlemenu.SuperCircleMenuFactory
import com.fenrirex.txr.txrappplus.superping.SuperPing
import com.fenrirex.txr.txrappplus.supertagcloud.SuperTagCloudFactory

import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewRegistry

class TxrAppPlusPlugin: FlutterPlugin, MethodChannel.MethodCallHandler {


    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Passes the binding's context, messenger and view registry on to the private overload,
        // with null for the activity and the Flutter view.
        onAttachedToEngine(
                flutterPluginBinding.applicationContext,
                flutterPluginBinding.binaryMessenger,
                null,
                flutterPluginBinding.platformViewRegistry,
                null
        )
    }

    private fun onAttachedToEngine(
            applicationContext:Context,
            messenger:BinaryMessenger,
            activity: Activity?,
            platformViewRegistry: PlatformViewRegistry,
            flutterView:FlutterView?
    ){
        // These view type strings must equal the viewType the Dart side passes when it embeds the
        // native view.
        platformViewRegistry.registerViewFactory("com.fenrirex.txr/supertagcloud",
                SuperTagCloudFactory(messenger))

        platformViewRegistry.registerViewFactory("com.fenrirex.txr/supercirclemenu",
                SuperCircleMenuFactory(messenger))

        // The Dart side must call this exact channel name to reach onMethodCall.
        val methodChannel = MethodChannel(messenger,"com.fenrirex.txr/super_ping_method")
        methodChannel.setMethodCallHandler(this)

    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "getDuration") {
            // Arguments must be a map holding a String under "ip"; any other shape makes these
            // casts throw before a thread starts.
            val ip = (call.arguments as Map<*, *>)["ip"] as String
            // The ping blocks until it ends, so it runs off the main thread and answers on it.
            Thread {
                val duration = SuperPing.ping(ip,1)
                Handler(Looper.getMainLooper()).post { result.success(duration) }
            }.start()
        } else result.notImplemented()
    }


    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }
}
