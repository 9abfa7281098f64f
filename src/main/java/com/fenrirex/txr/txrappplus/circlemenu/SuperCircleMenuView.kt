/*
 * Hosts a circular menu as a Flutter platform view. The constructor reads the creation params
 * (menu entries, three backgrounds as encoded image bytes and a hex colour), configures the
 * CircleMenuView in the inflated layout and wires its callbacks. Taps are sent to Dart as integers
 * through an EventChannel sink, which exists only once Dart listens. Menu rotation drives
 * LightRotationListener, which swaps frame drawables on two lamp images. onMethodCall lets Dart
 * replace the entries or the backgrounds later, reusing toFuncBeans and the constructor's decode
 * steps.
 */
package com.fenrirex.txr.txrappplus.circlemenu

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.fenrirex.txr.txrappplus.R
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.lang.reflect.Field

/**
 * 环形菜单控件
 */


class SuperCircleMenuView(context: Context, messenger: BinaryMessenger?, id: Int, params: Map<String, Any>) : PlatformView, MethodChannel.MethodCallHandler {
    /**
     * Each entry map needs "icon" and "title" as String and "type" as Int, or toFuncBeans throws
     * ClassCastException.
     */
    private lateinit var funcList: List<Map<String, Any>>
    private lateinit var eventChannel: EventChannel

    /**
     * Null until onListen runs, so taps made before Dart subscribes are dropped by the safe calls
     * below.
     */
    private var events: EventChannel.EventSink? = null
    private lateinit var superCircleMenuView: View
    private lateinit var circleMenuView: CircleMenuView

    init {
        // A missing "funcList" key gives an empty menu instead of an error.
        funcList=if(params.containsKey("funcList"))params["funcList"] as List<Map<String, Any>> else ArrayList()
        // 点击事件发射器
        eventChannel = EventChannel(messenger, "com.fenrirex.txr/supercirclemenu_click_item")
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                // The qualified this is needed because the parameter has the same name as the
                // field.
                this@SuperCircleMenuView.events = events
            }
            override fun onCancel(arguments: Any?) {
            }
        })
        //加载布局文件
        superCircleMenuView = LayoutInflater.from(context).inflate(R.layout.super_circle_menu_view, null)
        superCircleMenuView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        circleMenuView=superCircleMenuView.findViewById<CircleMenuView>(R.id.ll_q2)
        val funcBeans=toFuncBeans(funcList)
        // These keys have no default, so a missing key or a non-ByteArray value throws here and
        // the view is never built.
        val bgCenter=params["bgCenter"] as ByteArray
        val bgItem=params["bgItem"] as ByteArray
        val bgRing=params["bgRing"] as ByteArray
        // BitmapFactory returns null for bytes it cannot decode.
        circleMenuView.bgCenter = BitmapFactory.decodeByteArray(bgCenter, 0, bgCenter.size)
        circleMenuView.bgItem = BitmapFactory.decodeByteArray(bgItem, 0, bgItem.size)
        circleMenuView.bgRing = BitmapFactory.decodeByteArray(bgRing, 0, bgRing.size)
        //环图超过7个，转成7个
        circleMenuView.currentList = funcBeans.subList(0, Math.min(7, funcBeans.size))
        circleMenuView.funcList = funcBeans
        circleMenuView.initMenu()
        circleMenuView.setOnMenuItemClickListener(object : CircleMenuView.OnMenuItemClickListener {
            override fun itemClick(view: View?, type: String?) {
                if (type != null) {
                    // The type string comes from the Int "type" in toFuncBeans, so toInt() gives
                    // back the original number.
                    events?.success(type.toInt())
                }
            }
            override fun centerClick(view: View?, type: String?) {
                if (type != null) {
                    events?.success(type.toInt())
                }
            }
        })
        //控制灯的移动
        val mainColor = params["mainColor"] as String
        val ivLeftDeng = superCircleMenuView.findViewById<ImageView>(R.id.iv_left_deng)
        val ivRightDeng =superCircleMenuView.findViewById<ImageView>(R.id.iv_right_deng)
        // mainColor comes without '#', so "FF8800" becomes "#FF8800". Color.parseColor throws
        // IllegalArgumentException if the text cannot be parsed.
        ivLeftDeng.setColorFilter(Color.parseColor("#${mainColor}"))
        ivRightDeng.setColorFilter(Color.parseColor("#${mainColor}"))
        circleMenuView.setMoveListener(LightRotationListener(context,ivLeftDeng,ivRightDeng))

    }

    /**
     * A Function1 so it can go to setMoveListener, which passes the menu's rotation angle. Each
     * call loads new drawables into both lamps through Glide.
     */
    private inner class LightRotationListener(
            private val context: Context,
            private val ivLeftDeng :ImageView,
            private val ivRightDeng :ImageView
    ): Function1<Float, Unit> {
        /**
         * The lamp on the side of the rotation picks frame 1..27 from the angle, and the other
         * lamp resets to frame 1. For example, angle 180 gives 180/360*26 = 13, plus 1 = frame 14.
         * Anything past 360 is capped at 27. A zero angle takes the else branch, so both lamps show
         * frame 1.
         */
        override fun invoke(angle: Float) {
            if (angle>0){
                val frame=(angle/360f*26).toInt()+1
                val rightFrame=if(frame<=27) frame else 27
                Glide
                    .with(context)
                    .load(getResId("bg_left_deng_1"))
                    .fitCenter()
                    .into(ivLeftDeng)
                Glide
                    .with(context)
                    .load(getResId("bg_right_deng_${rightFrame}"))
                    .fitCenter()
                    .into(ivRightDeng)
            }else{
                // For example, angle -90 gives 90/360*26 = 6.5, which truncates to 6, plus 1 is
                // frame 7 on the left lamp.
                val frame=(Math.abs(angle)/360f*26).toInt()+1
                val leftFrame=if(frame<=27) frame else 27
                Glide
                    .with(context)
                    .load(getResId("bg_left_deng_${leftFrame}"))
                    .fitCenter()
                    .into(ivLeftDeng)
                Glide
                    .with(context)
                    .load(getResId("bg_right_deng_1"))
                    .fitCenter()
                    .into(ivRightDeng)
            }
        }

    }

    override fun getView(): View {
        return superCircleMenuView
    }

    override fun dispose() {
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if ("setFuncList" == call.method) {
            funcList = call.arguments as List<Map<String, Any>>
            val funcBeans = toFuncBeans(funcList)
            // currentPage is held by CircleMenuView, and the new list is sliced at that same page.
            // With page 1 and 10 entries the slice is 7..10. If the list shrinks to 5, both bounds
            // clamp to 5 and the page is empty.
            val start = circleMenuView.currentPage * 7
            circleMenuView.funcList = funcBeans
            circleMenuView.currentList = funcBeans.subList(Math.min(start, funcBeans.size), Math.min(start + 7, funcBeans.size))
            // Asks for a new measure and draw so the ring shows the new entries.
            circleMenuView.requestLayout()
            result.success(null)
        } else if ("superCircleMenuViewSetBg" == call.method) {
            val params=call.arguments as Map<*, *>
            val bgCenter=params["bgCenter"] as ByteArray
            val bgItem=params["bgItem"] as ByteArray
            val bgRing=params["bgRing"] as ByteArray
            val mainColor=params["mainColor"] as String
            val ivLeftDeng = superCircleMenuView.findViewById<ImageView>(R.id.iv_left_deng)
            val ivRightDeng =superCircleMenuView.findViewById<ImageView>(R.id.iv_right_deng)
            ivLeftDeng.setColorFilter(Color.parseColor("#${mainColor}"))
            ivRightDeng.setColorFilter(Color.parseColor("#${mainColor}"))

            circleMenuView.bgCenter = BitmapFactory.decodeByteArray(bgCenter, 0, bgCenter.size)
            circleMenuView.bgItem = BitmapFactory.decodeByteArray(bgItem, 0, bgItem.size)
            circleMenuView.bgRing = BitmapFactory.decodeByteArray(bgRing, 0, bgRing.size)
            // Called only after all three bitmaps are set.
            circleMenuView.reload()
            result.success(null)
        } else result.notImplemented()
    }

    /**
     * The Int "type" becomes a String for FuncBean, and a non-Int value throws.
     */
    private fun toFuncBeans(list: List<Map<String, Any>>) =
            list.map { FuncBean(it["icon"] as String, it["title"] as String, (it["type"] as Int).toString()) }

    /**
     * Finds a drawable id by field name on R.drawable through reflection. It logs and returns 0 if
     * there is no such field or it cannot be read.
     */
    fun getResId(resName: String): Int {
        try {
            val rid: Field = R.drawable::class.java.getField(resName)
            // The field is static, hence get(null). Its Int value is turned into a string and
            // parsed back.
            return Integer.parseInt(rid.get(null).toString())
        } catch (e:Exception) {
            Log.d("TAG", "faild to get resource ID !")
            return 0
        }

    }
}
