package com.fenrirex.txr.txrappplus

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.fenrirex.txr.txrappplus.circlemenu.CircleMenuView
import com.sydaza.txraccelerator.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.time.Duration

/** Job 4: the circle menu platform view, through the launched app's engine. */
@RunWith(RobolectricTestRunner::class)
class CircleMenuTest {
    private val engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine
    private val events = mutableListOf<Any?>()

    private fun png(color: Int): ByteArray {
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    private fun items(count: Int, title: String = "Item") =
        (0 until count).map { mapOf("icon" to "ic_x", "title" to "$title $it", "type" to 100 + it) }

    private fun createMenu(count: Int): View {
        val params = mapOf(
            "funcList" to items(count), "bgCenter" to png(Color.BLUE), "bgItem" to png(Color.GRAY),
            "bgRing" to png(Color.DKGRAY), "mainColor" to "FF8800"
        )
        val view = engine.createView("com.fenrirex.txr/supercirclemenu", 2, params).view
        engine.listen("com.fenrirex.txr/supercirclemenu_click_item") { events += it }
        idle()
        return view
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun menu(view: View) = view.findViewById<CircleMenuView>(R.id.ll_q2)

    /** The centre's title first, then the six ring titles. */
    private fun titles(menu: CircleMenuView) =
        (listOf(6) + (0..5)).map { menu.getChildAt(it).findViewById<TextView>(R.id.txt_item).text.toString() }

    private fun touch(menu: CircleMenuView, action: Int, degrees: Double) {
        val now = SystemClock.uptimeMillis()
        val x = 137.5f + 110 * Math.cos(Math.toRadians(degrees)).toFloat()
        val y = 137.5f + 110 * Math.sin(Math.toRadians(degrees)).toFloat()
        menu.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    @Test
    fun showsCentreAndRingItemsTintsTheLampsAndTapsSendTheirTypes() {
        val view = createMenu(8)
        val menu = menu(view)
        // "ic_x" names no drawable: the titles still show.
        assertEquals((0..6).map { "Item $it" }, titles(menu))
        val tint = PorterDuffColorFilter(Color.parseColor("#FF8800"), PorterDuff.Mode.SRC_ATOP)
        assertEquals(tint, view.findViewById<ImageView>(R.id.iv_left_deng).colorFilter)
        assertEquals(tint, view.findViewById<ImageView>(R.id.iv_right_deng).colorFilter)

        menu.getChildAt(1).findViewById<View>(R.id.img_bg).performClick()
        menu.getChildAt(6).performClick()
        assertEquals(listOf<Any?>(102, 100), events)
    }

    @Test
    fun aDragPastAFullTurnShowsTheNextSevenItems() {
        val menu = menu(createMenu(14))
        touch(menu, MotionEvent.ACTION_DOWN, 0.0)
        for (step in 1..20) touch(menu, MotionEvent.ACTION_MOVE, step * 20.0)
        touch(menu, MotionEvent.ACTION_UP, 400.0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200))
        assertEquals((7..13).map { "Item $it" }, titles(menu))
        assertEquals(listOf<Any?>(), events)
    }

    /** The drawable Glide was last asked to show in a lamp. */
    private fun frame(lamp: ImageView) =
        Regex("model=(\\d+),").find(lamp.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag).toString())!!
            .groupValues[1].toInt()

    @Test
    fun aDragLightsTheLampOnTheSideOfTheTurnByItsAngle() {
        val view = createMenu(8)
        val menu = menu(view)
        touch(menu, MotionEvent.ACTION_DOWN, 0.0)
        for (step in 1..9) touch(menu, MotionEvent.ACTION_MOVE, step * 20.0)
        // Half a turn clockwise: frame 180 / 360 * 26 + 1 on the right, the left one dark.
        assertEquals(R.drawable.bg_right_deng_14, frame(view.findViewById(R.id.iv_right_deng)))
        assertEquals(R.drawable.bg_left_deng_1, frame(view.findViewById(R.id.iv_left_deng)))
    }

    @Test
    fun setFuncListChangesTheTitlesShown() {
        val menu = menu(createMenu(8))
        engine.invokeMethod("com.fenrirex.txr/super_circle_menu_invoke_method", "setFuncList", items(7, "New"))
        idle()
        assertEquals((0..6).map { "New $it" }, titles(menu))
    }
}
