/*
 * Shows a tag cloud whose items come from a list of maps. The list is supplied at creation under
 * funcList or replaced later through setFuncList. The anonymous TagsAdapter reads funcList on
 * every call, so swapping the list and calling notifyDataSetChanged refreshes the cloud. Each item
 * is inflated from item_tag, with its icon size, title color and title size taken from the
 * creation params. Once a listener has subscribed, a tap sends the item's type value to Dart
 * through the click event channel.
 */
package com.fenrirex.txr.txrappplus.supertagcloud

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.fenrirex.txr.txrappplus.R

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

import java.lang.reflect.Field

class SuperTagCloudView(
        context: Context,
        messenger: BinaryMessenger,
        id: Int,
        params: Map<String, Any>
) : PlatformView, MethodChannel.MethodCallHandler {
    private val tagCloudView: TagCloudView
    private var adapter: TagsAdapter
    /**
     * Set when Dart starts listening on the click event channel. Because of the safe call, taps
     * made before that are dropped.
     */
    var events: EventSink? = null
    private var eventChannel: EventChannel
    /**
     * Defaults to an empty list when params has no funcList key. Each entry is read for the keys
     * type, icon and title.
     */
    var funcList = if (params.containsKey("funcList")) params["funcList"] as List<Map<String, Any>> else ArrayList()

    override fun getView(): View {
        return tagCloudView
    }

    override fun dispose() {}
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "setFuncList") {
            val funcList = call.arguments as List<Map<String, Any>>
            this.funcList = funcList
            adapter.notifyDataSetChanged()
            result.success(null)
        } else result.notImplemented()
    }

    init {
        eventChannel = EventChannel(messenger, "com.fenrirex.txr/supertagcloud_click_item")
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventSink?) {
                this@SuperTagCloudView.events = events
            }

            override fun onCancel(arguments: Any?) {
            }

        })
        tagCloudView = TagCloudView(context)
        tagCloudView.setBackgroundColor(Color.TRANSPARENT)
        tagCloudView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        )
        adapter = object : TagsAdapter() {
            override fun getCount(): Int {
                return funcList.size
            }

            override fun getItem(position: Int): Any {
                return funcList[position]
            }

            override fun getView(context: Context, index: Int, parent: ViewGroup): View {
                val view = LayoutInflater.from(context).inflate(R.layout.item_tag, null)
                val funcBean = funcList[index]
                view.setOnClickListener {
                    events?.success(funcBean["type"])
                }
                val icon = view.findViewById<ImageView>(R.id.iv_icon0)
                // Numeric params are cast to Double, which is how StandardMessageCodec delivers
                // Dart doubles, and then truncated to Int pixels.
                icon.layoutParams = LinearLayout.LayoutParams(
                        (params["iconWidth"] as Double).toInt(),
                        (params["iconHeight"] as Double).toInt()
                )
                val name = view.findViewById<TextView>(R.id.tv_name0)
                Glide.with(context).load(getResId(funcBean["icon"] as String)).fitCenter().into(icon)
                name?.text = funcBean["title"] as String
                // Color.parseColor accepts strings such as #RRGGBB or #AARRGGBB and throws on any
                // other form.
                name?.setTextColor(Color.parseColor(params["titleColor"] as String))
                name?.textSize = (params["titleSize"] as Double).toFloat()

                return view
            }

            override fun getPopularity(position: Int): Int {
                return 1
            }

            override fun onThemeColorChanged(view: View, progress: Int) {}
        }

        tagCloudView.adapter = adapter
    }

    /**
     * Looks up a drawable by field name on the generated R.drawable class through reflection,
     * where the static field's value is the resource ID. Any exception, for example an icon name
     * with no matching drawable, is logged, and 0 is returned.
     */
    fun getResId(resName: String): Int {
        val drawable = R.drawable::class.java
        val field: Field
        try {
            field = drawable.getField(resName)
            return field.get(null).toString().toInt()
        } catch (e: Exception) {
            Log.d("TAG", "faild to get resource ID !")
        }
        return 0
    }
}
