/*
 * Builds a SuperTagCloudView for each platform view Flutter requests, passing on its creation
 * arguments and wiring it to a method channel.
 */
package com.fenrirex.txr.txrappplus.supertagcloud

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class SuperTagCloudFactory(private val messenger: BinaryMessenger) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, id: Int, args: Any): PlatformView {
        val creationParams = args as Map<String, Any>
        val superTagCloudView = SuperTagCloudView(context, messenger, id, creationParams)
        // Every create call installs a handler under the same channel name, so setFuncList calls
        // reach only the most recently created view.
        MethodChannel(messenger, "com.fenrirex.txr/super_tag_cloud_invoke_method").setMethodCallHandler(superTagCloudView)
        return superTagCloudView
    }
}
