/*
 * Places each adapter view at a point on a unit sphere and projects it flat: x and y set where the
 * tag sits, and z sets its scale, alpha and drawing order. buildTags fills points and the children
 * together, one point per child at the same index. onLayout, getChildDrawingOrder and rotate all
 * read or change those same arrays in place. Touches reach the tags until a move passes the touch
 * slop; after that, onTouchEvent turns every point and asks for a new layout, which is where scale
 * and alpha are refreshed.
 */
package com.fenrirex.txr.txrappplus.supertagcloud

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup

/**
 * Lays its adapter's tag views on a sphere: nearer tags are larger, more opaque and on top.
 * Dragging turns the sphere; a tap goes to the tag under it.
 */
class TagCloudView(context: Context) : ViewGroup(context) {
    /** Unit-sphere position (x, y, z) of each tag; z = 1 faces the viewer. */
    private var points = emptyList<FloatArray>()
    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    var adapter: TagsAdapter? = null
        set(value) {
            // The old adapter's listener is cleared first, so its notifyDataSetChanged no longer
            // rebuilds this view.
            field?.onDataSetChanged = null
            field = value
            value?.onDataSetChanged = { buildTags() }
            buildTags()
        }

    init {
        isChildrenDrawingOrderEnabled = true
    }

    private fun buildTags() {
        removeAllViews()
        val adapter = adapter ?: return
        val count = adapter.getCount()
        val maxPopularity = (0 until count).maxOfOrNull { adapter.getPopularity(it) } ?: 0
        points = (0 until count).map { i ->
            // Even spread over the sphere: equal steps in y, the golden angle around it.
            val y = 1 - 2 * (i + 0.5f) / count
            val r = Math.sqrt((1 - y * y).toDouble())
            val angle = i * Math.PI * (3 - Math.sqrt(5.0))
            // Example with count = 3: y is 2/3, 0 and -2/3, r is about 0.745, 1 and 0.745, and the
            // angles are 0, 2.40 and 4.80 radians, so z comes out near 0, 0.675 and -0.742.
            floatArrayOf((r * Math.cos(angle)).toFloat(), y, (r * Math.sin(angle)).toFloat())
        }
        for (i in 0 until count) {
            val view = adapter.getView(context, i, this)
            // Integer percentage of the largest popularity: popularities 3, 5 and 10 give 30, 50
            // and 100.
            val progress = if (maxPopularity > 0) adapter.getPopularity(i) * 100 / maxPopularity else 0
            adapter.onThemeColorChanged(view, progress)
            addView(view)
        }
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Children are measured against an unspecified spec rather than the cloud's own, so a
        // tag's size does not depend on the cloud's.
        measureChildren(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // A 300 by 600 view gives radius 100, so a tag at x = 1 is centred 100 px right of the
        // middle; positive y lies below the middle, since screen y grows downward.
        val radius = Math.min(r - l, b - t) / 3f
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val (x, y, z) = points[i]
            val left = ((r - l) / 2f + x * radius - child.measuredWidth / 2f).toInt()
            val top = ((b - t) / 2f + y * radius - child.measuredHeight / 2f).toInt()
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
            // z runs from -1 (back) to 1 (front): back tags at half size and a third opaque.
            child.scaleX = (z + 3) / 4
            // Example: z = 0 gives scale 0.75 and alpha 2/3.
            child.scaleY = child.scaleX
            child.alpha = (z + 2) / 3
        }
    }

    /** Children are drawn, and so touched, from the back of the sphere to its front. */
    override fun getChildDrawingOrder(childCount: Int, drawingPosition: Int): Int =
        (0 until childCount).sortedBy { points[it][2] }[drawingPosition]

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                lastX = ev.x
                lastY = ev.y
                dragging = false
            }
            // Distance is measured from the down point, because lastX and lastY are not updated
            // here; once the slop is passed, dragging stays true until the next down.
            MotionEvent.ACTION_MOVE -> dragging = dragging ||
                    Math.hypot((ev.x - lastX).toDouble(), (ev.y - lastY).toDouble()) > touchSlop
        }
        // Returning true takes the gesture from the tag under the finger, so the drag does not end
        // as a tap on it.
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_MOVE) {
            // At least 1, so a view that has not been laid out does not divide by zero.
            val size = Math.max(Math.min(width, height), 1)
            // A drag across the whole view turns the sphere by half a turn.
            rotate((event.x - lastX) * Math.PI / size, (event.y - lastY) * Math.PI / size)
            lastX = event.x
            lastY = event.y
        }
        return true
    }

    /** Turns about the vertical axis by yaw, then about the horizontal axis by pitch. */
    private fun rotate(yaw: Double, pitch: Double) {
        val sinYaw = Math.sin(yaw).toFloat()
        val cosYaw = Math.cos(yaw).toFloat()
        val sinPitch = Math.sin(pitch).toFloat()
        val cosPitch = Math.cos(pitch).toFloat()
        for (p in points) {
            val x = p[0] * cosYaw + p[2] * sinYaw
            val z = p[2] * cosYaw - p[0] * sinYaw
            p[0] = x
            p[2] = z * cosPitch - p[1] * sinPitch
            // The new y is written last because the new z above still needs the old y. Example: a
            // front point (0, 0, 1) with yaw π/2 moves to (1, 0, 0), right of the centre; with
            // pitch π/2 instead it moves to (0, 1, 0), below the centre. Either way the front tag
            // follows the finger.
            p[1] = p[1] * cosPitch + z * sinPitch
        }
        // Scale and alpha are set in onLayout, so a new layout is needed, not only a redraw.
        requestLayout()
    }
}
