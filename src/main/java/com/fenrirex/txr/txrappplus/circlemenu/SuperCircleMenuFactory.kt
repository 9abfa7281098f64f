/*
 * Creates one SuperCircleMenuView for each platform view the Dart side requests, passing on its id
 * and the decoded creation parameters. It also routes the invoke method channel to that view.
 */
package com.fenrirex.txr.txrappplus.circlemenu

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class SuperCircleMenuFactory(private val messenger: BinaryMessenger) :
        PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, id: Int, args: Any): PlatformView {
        // The creation parameters must arrive as a map; anything else makes this cast throw.
        val creationParams = args as Map<String,Any>
        val superCircleMenuView = SuperCircleMenuView(context, messenger,id,creationParams)
        val methodChannel = MethodChannel(messenger,"com.fenrirex.txr/super_circle_menu_invoke_method")
        // Every view is bound to the same channel name, so each new view replaces the previous
        // handler, and only the newest view gets calls.
        methodChannel.setMethodCallHandler(superCircleMenuView)
        return superCircleMenuView
    }
}
