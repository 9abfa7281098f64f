/*
 * Robolectric tests that start the app's main activity, create the circle menu platform view
 * through its engine with a list of items and three PNG backgrounds, and then drive it with clicks
 * and synthetic touches. Types sent on the click_item channel are collected in events. titles
 * reads the centre child and the visible ring children, which shows which page of items is on
 * screen. Each test builds its own activity and engine, because JUnit makes a new instance for
 * every test. idle and idleFor run the main looper so that posted work and animations finish
 * before the asserts.
 */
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
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.time.Duration

/** The circle menu platform view, through the launched app's engine. */
@RunWith(RobolectricTestRunner::class)
class CircleMenuTest {
    private val engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine
    private val events = mutableListOf<Any?>()

    /**
     * An 8 × 8 bitmap of one colour, compressed to PNG bytes, which is the form the background
     * parameters take.
     */
    private fun png(color: Int): ByteArray {
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /**
     * Item i carries type 100 + i, so the type a click sends identifies the item that was tapped.
     */
    private fun items(count: Int, title: String = "Item") =
        (0 until count).map { mapOf("icon" to "ic_x", "title" to "$title $it", "type" to 100 + it) }

    private fun createMenu(count: Int): View {
        val params = mapOf(
            "funcList" to items(count), "bgCenter" to png(Color.BLUE), "bgItem" to png(Color.GRAY),
            "bgRing" to png(Color.DKGRAY), "mainColor" to "FF8800"
        )
        val view = engine.createView("com.fenrirex.txr/supercirclemenu", 2, params).view
        engine.listen("com.fenrirex.txr/supercirclemenu_click_item") { events += it }
        // Runs the work posted to the main looper before the view is inspected.
        idle()
        return view
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun menu(view: View) = view.findViewById<CircleMenuView>(R.id.ll_q2)

    /** The centre's title first, then the ring titles shown. */
    private fun titles(menu: CircleMenuView) = (listOf(6) + (0..5)).map { menu.getChildAt(it) }
        .filter { it.visibility == View.VISIBLE }.map { it.findViewById<TextView>(R.id.txt_item).text.toString() }

    /** A touch on the ring at the given angle, at the given time. */
    private fun touch(menu: CircleMenuView, action: Int, degrees: Double, time: Long = SystemClock.uptimeMillis()) {
        // A point on a circle of radius 110 around (137.5, 137.5). Angles grow clockwise on screen
        // because y points down, so 90 degrees gives (137.5, 247.5).
        val x = 137.5f + 110 * Math.cos(Math.toRadians(degrees)).toFloat()
        val y = 137.5f + 110 * Math.sin(Math.toRadians(degrees)).toFloat()
        menu.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
    }

    @Test
    fun showsCentreAndRingItemsTintsTheLampsAndTapsSendTheirTypes() {
        val view = createMenu(8)
        val menu = menu(view)
        // "ic_x" names no drawable: the titles still show.
        assertEquals((0..6).map { "Item $it" }, titles(menu))
        // mainColor is sent without the '#', yet both lamps must carry the same SRC_ATOP filter as
        // #FF8800.
        val tint = PorterDuffColorFilter(Color.parseColor("#FF8800"), PorterDuff.Mode.SRC_ATOP)
        assertEquals(tint, view.findViewById<ImageView>(R.id.iv_left_deng).colorFilter)
        assertEquals(tint, view.findViewById<ImageView>(R.id.iv_right_deng).colorFilter)

        // Ring child 1 shows Item 2 and the centre, child 6, shows Item 0, so the two clicks send
        // 102 and then 100.
        menu.getChildAt(1).findViewById<View>(R.id.img_bg).performClick()
        menu.getChildAt(6).performClick()
        assertEquals(listOf<Any?>(102, 100), events)
    }

    @Test
    fun aDragPastAFullTurnShowsTheNextPageEvenAfterAPauseAndNotAnEmptyOne() {
        val menu = menu(createMenu(10))
        touch(menu, MotionEvent.ACTION_DOWN, 0.0)
        // A finger held still a moment before it drags
        Thread.sleep(400)
        // Twenty steps of 20 degrees make 400 degrees, which is past one full turn.
        for (step in 1..20) touch(menu, MotionEvent.ACTION_MOVE, step * 20.0)
        touch(menu, MotionEvent.ACTION_UP, 400.0)
        // Lets posted work and any settling animation run before the titles are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200))
        // The second page holds three items: the centre and two on the ring.
        assertEquals((7..9).map { "Item $it" }, titles(menu))
        // The drag sends no click.
        assertEquals(listOf<Any?>(), events)

        touch(menu, MotionEvent.ACTION_DOWN, 0.0)
        for (step in 1..20) touch(menu, MotionEvent.ACTION_MOVE, step * 20.0)
        touch(menu, MotionEvent.ACTION_UP, 400.0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200))
        // A second full turn from the last page keeps the same three items in view rather than
        // moving on to an empty page.
        assertEquals((7..9).map { "Item $it" }, titles(menu))
    }

    @Test
    fun aQuickSwipeKeepsTheRingTurningAfterRelease() {
        val menu = menu(createMenu(8))
        // Robolectric's pooled velocity trackers keep the samples of earlier tests, whose clock
        // began at zero too; a later start leaves those out.
        val start = SystemClock.uptimeMillis() + 1_000_000
        touch(menu, MotionEvent.ACTION_DOWN, 0.0, start)
        // Four moves of 20 degrees, 10 ms apart, turn the ring 80 degrees in 40 ms.
        for (step in 1..4) touch(menu, MotionEvent.ACTION_MOVE, step * 20.0, start + step * 10)
        // The app times the turn by the wall clock
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Rotation of the first ring child just before release.
        val released = menu.getChildAt(0).rotation
        touch(menu, MotionEvent.ACTION_UP, 80.0, start + 50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // Fails unless the rotation has changed by more than 1 degree in the 300 ms after release.
        assertNotEquals(released, menu.getChildAt(0).rotation, 1f)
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
    fun shortListsShowOnlyTheirItemsAndSetFuncListAnswersWithTheNewTitles() {
        // Three items show exactly three titles, centre first.
        assertEquals(listOf("Item 0", "Item 1", "Item 2"), titles(menu(createMenu(3))))
        val menu = menu(createMenu(0))
        assertEquals(listOf<String>(), titles(menu))

        val channel = "com.fenrirex.txr/super_circle_menu_invoke_method"
        // The new list goes over the method channel, and the menu created last, the one with no
        // items, must then show all seven titles.
        val call = engine.invokeMethod(channel, "setFuncList", items(7, "New"))
        idle()
        assertTrue(call.isDone)
        assertEquals((0..6).map { "New $it" }, titles(menu))
        // An unknown method answers NOT_IMPLEMENTED at once.
        assertSame(FlutterEngine.NOT_IMPLEMENTED, engine.invokeMethod(channel, "scrollTo", null).getNow(null))
    }
}
