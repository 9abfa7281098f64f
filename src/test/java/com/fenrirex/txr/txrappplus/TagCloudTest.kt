/*
 * Robolectric tests that create the tag cloud platform view with three tags through the app's
 * engine. They check each tag's title and colour, that a tap on a tag sends its type on the
 * click_item channel, and that the method channel replaces the tags. They also check that depth
 * sets scale and alpha, and that a drag changes them without sending a tap.
 */
package com.fenrirex.txr.txrappplus

import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import com.fenrirex.txr.txrappplus.supertagcloud.TagCloudView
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

/** The tag cloud platform view, through the launched app's engine. */
@RunWith(RobolectricTestRunner::class)
class TagCloudTest {
    private val engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine
    private val events = mutableListOf<Any?>()

    private fun tag(type: Int, icon: String, title: String) = mapOf("type" to type, "icon" to icon, "title" to title)

    private fun createCloud(): TagCloudView {
        val params = mapOf(
            "funcList" to listOf(tag(1, "x", "Games"), tag(2, "y", "Video"), tag(3, "z", "Music")),
            "iconWidth" to 40.0, "iconHeight" to 40.0, "titleSize" to 14.0, "titleColor" to "#FF3366"
        )
        // The platform view is the TagCloudView itself, so its children are the tag views in list
        // order.
        val cloud = engine.createView("com.fenrirex.txr/supertagcloud", 1, params).view as TagCloudView
        engine.listen("com.fenrirex.txr/supertagcloud_click_item") { events += it }
        // Runs the work the view posted to the main looper before it is inspected.
        shadowOf(Looper.getMainLooper()).idle()
        return cloud
    }

    private fun touch(view: TagCloudView, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    private fun title(cloud: TagCloudView, i: Int) = cloud.getChildAt(i).findViewById<TextView>(R.id.tv_name0)

    @Test
    fun tagsShowTheirTitlesAndATapSendsTheTagsType() {
        val cloud = createCloud()
        // Unknown icon names still leave each tag its title, in the given colour.
        assertEquals(listOf("Games", "Video", "Music"), (0..2).map { title(cloud, it).text.toString() })
        assertEquals(Color.parseColor("#FF3366"), title(cloud, 1).currentTextColor)

        val video = cloud.getChildAt(1)
        // The middle of Video's layout box; with the default pivot, scaling keeps a view's centre
        // in place. With three tags Video has z near 0.675, the largest, so it is drawn last and
        // takes the tap even where boxes overlap.
        val x = (video.left + video.right) / 2f
        val y = (video.top + video.bottom) / 2f
        touch(cloud, MotionEvent.ACTION_DOWN, x, y)
        touch(cloud, MotionEvent.ACTION_UP, x, y)
        shadowOf(Looper.getMainLooper()).idle()
        // Video was given type 2.
        assertEquals(listOf<Any?>(2), events)

        val channel = "com.fenrirex.txr/super_tag_cloud_invoke_method"
        val call = engine.invokeMethod(channel, "setFuncList", listOf(tag(4, "x", "News"), tag(5, "y", "Chat")))
        // The answer is already done without running the looper.
        assertTrue(call.isDone)
        assertEquals(2, cloud.childCount)
        // Tags are rebuilt in the new order, so index 1 is now Chat.
        assertEquals("Chat", title(cloud, 1).text.toString())
        assertSame(FlutterEngine.NOT_IMPLEMENTED, engine.invokeMethod(channel, "shuffle", null).getNow(null))
    }

    @Test
    fun backTagsAreSmallerAndFainterAndADragTurnsTheSphereWithoutATap() {
        val cloud = createCloud()
        val scales = (0..2).map { cloud.getChildAt(it).scaleX }
        // With the starting points, z is about 0, 0.675 and -0.742. That gives scales 0.75, 0.92
        // and 0.56 and alphas 0.67, 0.89 and 0.42, so Music is at the back and Video at the front.
        val back = scales.indexOf(scales.minOrNull())
        val front = scales.indexOf(scales.maxOrNull())
        assertTrue(scales[back] < scales[front])
        assertTrue(cloud.getChildAt(back).alpha < cloud.getChildAt(front).alpha)

        val y = cloud.height / 2f
        touch(cloud, MotionEvent.ACTION_DOWN, 10f, y)
        // A purely horizontal drag, so only yaw turns the sphere and the depths change.
        for (x in 30..cloud.width / 2 step 20) touch(cloud, MotionEvent.ACTION_MOVE, x.toFloat(), y)
        touch(cloud, MotionEvent.ACTION_UP, cloud.width / 2f, y)
        shadowOf(Looper.getMainLooper()).idle()
        assertNotEquals(scales, (0..2).map { cloud.getChildAt(it).scaleX })
        // The drag ends without a click.
        assertTrue(events.isEmpty())
    }
}
