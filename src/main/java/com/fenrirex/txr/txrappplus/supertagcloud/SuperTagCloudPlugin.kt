/*
 * Registers the tag cloud platform view factory with the Flutter engine and answers one version
 * query on its own method channel. On attach, onAttachedToEngine opens the supertagcloud channel.
 * It then hands the binding's messenger and view registry to a private overload, which registers
 * SuperTagCloudFactory under the view type name that Dart uses to create the view. registerWith
 * serves the older registrar path and sets up only the method channel.
 */
package com.fenrirex.txr.txrappplus.supertagcloud

import android.app.Activity
import android.content.Context
import android.os.Build

import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.platform.PlatformViewRegistry

/** SuperTagCloudPlugin */
class SuperTagCloudPlugin : FlutterPlugin, MethodCallHandler {

    private lateinit var channel: MethodChannel
    private var event: EventChannel? = null

    var eventSink: EventSink? = null

    companion object {
        @JvmStatic
        fun registerWith(registrar: PluginRegistry.Registrar) {
            val channel = MethodChannel(registrar.messenger(), "supertagcloud")
            channel.setMethodCallHandler(SuperTagCloudPlugin())
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "supertagcloud")
        channel.setMethodCallHandler(this)

        // Activity and FlutterView are passed as null because the overload reads only the
        // messenger and the registry.
        onAttachedToEngine(flutterPluginBinding.applicationContext, flutterPluginBinding.binaryMessenger, null, flutterPluginBinding.platformViewRegistry, null);
    }

    private fun onAttachedToEngine(applicationContext: Context, messenger: BinaryMessenger, activity: Activity?, registry: PlatformViewRegistry, flutterView: FlutterView?) {
        registry.registerViewFactory("com.fenrirex.txr/supertagcloud", SuperTagCloudFactory(messenger))
    }

    /**
     * Only getPlatformVersion is answered, with "Android " followed by Build.VERSION.RELEASE. Any
     * other method name gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "getPlatformVersion") {
            result.success("Android ${Build.VERSION.RELEASE}")
        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }
}
