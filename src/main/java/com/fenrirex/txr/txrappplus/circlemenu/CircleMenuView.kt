/*
 * Draws a circular menu: up to six item views placed evenly around a ring, with a center view,
 * which the user turns by dragging. Drag, fling and page-turn all work by changing mStartAngle and
 * calling requestLayout, and onLayout recomputes every item's position, rotation and scale from
 * that angle. funcList is split into pages of seven entries. The current page is held in
 * currentList, where index 0 feeds the center and 1..6 feed the ring. Dragging more than a full
 * turn flips the view in 3D to the next or previous page. Callers must set currentList and the
 * bitmaps before initMenu, and funcList before any page turn.
 */
package com.fenrirex.txr.txrappplus.circlemenu

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.Handler
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.fenrirex.txr.txrappplus.R

/**
 * Child order matters: initMenu adds the six ring items first (indices 0..5) and the center view
 * last, and onLayout relies on ring items filling the first adapter-count indices.
 */
class CircleMenuView(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {
    /**
     * Called during a drag with the cumulative angle turned since ACTION_DOWN, then once on
     * release with +1 or -1 for the drag's sign.
     */
    var moveAction: ((Float) -> Unit)? = null
    /**
     * Receives +180 or -180 on a page turn, plus a callback that switches currentList to the new
     * page and relayouts.
     */
    var rotationAction: ((Float,  () -> Unit) -> Unit)? = null
    /**
     * Set from dp_275 in measureChild; the code uses half of it as both coordinates of the ring
     * center.
     */
    private var mRadius: Int = 0 // 圆盘大小
    // 两个子View之间添加的边距
    private var mPadding: Float = 0.0f
    /**
     * 菜单项的图标Id和文字
     */
    lateinit var funcList: List<FuncBean>
     /**
      * The visible page, a slice of up to seven funcList entries; read by measureChild and
      * onLayout, so it must be set before the first measure.
      */
     lateinit var currentList: List<FuncBean>
    /**
     * 该容器内的第一个item的起始角度（默认为-90度）
     */
    private var mStartAngle = -90.0
    private var mLastStartAngle = -90.0

    companion object {
        /**
         * Kept in the companion object, so every instance shares it, and each constructor
         * overwrites it with its own attribute value.
         */
        private var radioChildDimen: Float = 0f

        private var radioPadding: Float = 0f

        /**
         * Degrees of accumulated drag; beyond this a gesture counts as a rotation, so item clicks
         * are suppressed and long-press timing restarts.
         */
        private val NOCLICK_VALUE = 3
    }

    private val radioCenterDimen: Float
    private var mAdapter: CircleMenuAdapter? = null
    private var mLastX: Float = 0f
    private var mLastY: Float = 0f
    /**
     * Signed degrees turned since ACTION_DOWN, including full-turn corrections; it drives
     * moveAction, the fling speed and page turns.
     */
    private var mTmpAngle: Float = 0f
    private var mTmpAngleTemp: Float = 0f
    private var mDownTime: Long = 0
    private var centerView: View? = null
    private var iv_center: ImageView? = null
    private var iv_ring: ImageView? = null
    /**
     * Left and top edge of the center view from the last layout, with cr as its right and bottom
     * edge; both axes use them because the center is placed as a square.
     */
    private var cl: Int = 0
    private var cr: Int = 0
    var longClickDownTime: Long = 0
    /**
     * True while a fade or page flip runs; drags are ignored until the delayed handlers clear it.
     */
    private var isAnimating: Boolean = false
    /**
     * Page index into funcList in steps of seven, kept between 0 and 2 by startAnimation.
     */
    internal var currentPage: Int = 0
    private var isFling: Boolean = false
    var currentPath: Int = 0//上台   下台  轨迹
    var longClickCenter: Boolean = false//长按中心版本
    /**
     * Set when a drag that started on the center passes NOCLICK_VALUE; onLayout then returns at
     * once and onInterceptTouchEvent takes the ACTION_UP.
     */
    private var isCenterMove: Boolean = false
    /**
     * True while a rotation drag is active; only then does onLayout apply the angle-based item
     * scale.
     */
    private var isMove: Boolean = false
    private var velocityTracker: VelocityTracker? = null
    private var mCurrentVelocity: Double = 0.0
    private var mFlingRunnable: AutoFlingRunnable? = null
    // 模版
    var bgCenter: Bitmap? = null
    var bgRing: Bitmap? = null
    var bgItem: Bitmap? = null
    private var mStartAnglePlay: Double = 0.0
    var hehe: Boolean = true

    /**
     * Runs every 30 ms until the speed decays. Example: starting at 900 deg/s, each tick turns
     * speed/30 degrees and divides the speed by 1.1. After 40 ticks (about 1.2 s) the speed is
     * 19.9 and it stops, having turned about 323 degrees in total.
     */
    private inner class AutoFlingRunnable(private var anglePerSecond: Float) : Runnable {
        override fun run() {
            // On stopping, item scales return to 1 with the pivot at bottom-center, matching the
            // pivot onLayout uses.
            if (Math.abs(anglePerSecond).toInt() < 20) {
                isFling = false
                for (i in 0 until (mAdapter?.count ?: 0)) {
                    val childAt = getChildAt(i)
                    if (childAt.visibility == View.GONE) continue;
                    val llyt_item = childAt.findViewById(R.id.ll_child) as FrameLayout
                    llyt_item.pivotY = childAt.height.toFloat()
                    llyt_item.pivotX = llyt_item.width.toFloat() / 2
                    llyt_item.scaleX = 1f
                    llyt_item.scaleY = 1f
                }
                return
            }
            isFling = true
            // 不断改变mStartAngle，让其滚动，/30为了避免滚动太快
            mStartAngle += (anglePerSecond / 30).toDouble()
            anglePerSecond /= 1.1f
            // Reposting itself keeps the loop going; removeCallbacks in ACTION_DOWN breaks it.
            postDelayed(this, 30)
            // 不断改变mStartAngle，让其滚动
            requestLayout()

        }
    }

    fun setMoveListener(moveAction: (Float) -> Unit) {
        this.moveAction = moveAction
    }

    fun setMyRotation(rotationAction: (Float, () -> Unit) -> Unit) {
        this.rotationAction = rotationAction
    }

    private var isShowItemBg: Boolean = true//是否显示item的背景图片

    /**
     * Safe to call more than once: the adapter and center view are each created only while still
     * null.
     */
    fun initMenu() {
                initAudio()
        if (mAdapter == null) {
            // Index 0 of currentList is the center item and 1..6 are the ring items. All six ring
            // cells are built; those past a shorter list start blank and measureChild hides them.
            mAdapter = CircleMenuAdapter(List(6) { currentList.getOrElse(it + 1) { FuncBean() } })
            mAdapter?.bgItemImage = bgItem
            buildMenuItems()
        }

        if (centerView == null) {
            centerView = LayoutInflater.from(context)
                    .inflate(R.layout.circle_menu_item_center, null, false)
            iv_center = centerView?.findViewById<ImageView>(R.id.bg_center)
            iv_ring = centerView?.findViewById<ImageView>(R.id.bg_ring)
            if (bgCenter != null && iv_center != null)
                Glide.with(rootView).load(bgCenter).into(iv_center!!)
            if (bgRing != null && iv_ring != null)
                Glide.with(rootView).load(bgRing).into(iv_ring!!)
            // Added after the ring items, so the center view sits at index 6.
            this.addView(centerView)
        }
    }

    /**
     * Reapplies the template bitmaps. The center and ring images are only reloaded once initMenu
     * has inflated the center view.
     */
    fun reload(){
        mAdapter?.bgItemImage = bgItem
        mAdapter?.reload()
        if (bgCenter != null && iv_center != null)
            Glide.with(rootView).load(bgCenter).into(iv_center!!)
        if (bgRing != null && iv_ring != null)
            Glide.with(rootView).load(bgRing).into(iv_ring!!)
    }
    private var mSoundPool: SoundPool? = null
    private val soundID = mutableMapOf<Int, Int>()
    /**
     * The loaded sample id is stored under key 1; ACTION_MOVE plays that key.
     */
    private fun initAudio() {
        if (isInEditMode) return
        mSoundPool = when {
        /** Android 5.0 以后推荐使用 SoundPool.Builder  */
            Build.VERSION.SDK_INT >= 21 -> SoundPool.Builder()
                    .setMaxStreams(5)
                    .build()
            else -> SoundPool(5, AudioManager.STREAM_MUSIC, 0)
        }

        mSoundPool?.let { soundID[1] = context.assets.openFd("a10.m4a").use { fd -> it.load(fd, 1) } }
    }


    // 根据资源的ID名称得到它的ID
    private fun getResId(resName: String): Int {
        // Resolves a drawable name to its id by reflection on R.drawable. An unknown name logs and
        // yields 0.
        try {
            val field = R.drawable::class.java.getField(resName)
            val result = field.get(null).toString()
            return result.toInt()
        } catch (e: Exception) {
            Log.d("TAG", "faild to get resource ID !")
        }

        return 0
    }

    /**
     * Creates one child per adapter entry, in adapter order, filling its icon and title from
     * mCircleMenuItems.
     */
    private fun buildMenuItems() {
        for (i in 0 until mAdapter!!.count) {
            val item = mAdapter?.getView(i, View(context), this)
            val textView = item?.findViewById(R.id.txt_item) as TextView
            val imageView = item?.findViewById(R.id.img_item) as ImageView
            val funcBean = mAdapter!!.mCircleMenuItems[i]
            val (icon, title, type) = funcBean
            if (!this.isInEditMode) {
                Glide.with(context).load(getResId(icon)).fitCenter().into(imageView)
            } else {
                Glide.with(context).load(getResId(icon)).fitCenter().into(imageView)
            }
            textView.text = title
            this.addView(item)
        }
    }


    /**
     * 移动菜单项
     * @param list
     * @param num 负数为向左滚，正数为向右滚
     */
    private fun moveList(list: MutableList<FuncBean>, num: Int) {
        val count = Math.abs(num)
        if (num < 0) {
            for (j in 0 until count) {
                for (i in list.size - 1 downTo 1) {
                    val funcBean = list.get(list.size - 1)
                    list.set(list.size - 1, list.get(i - 1))
                    list.set(i - 1, funcBean)
                }
            }
        } else {
            for (j1 in 0 until count) {
                for (i1 in list.indices) {
                    val funcBean = list.get(0)
                    list.set(0, list.get(i1))
                    list.set(i1, funcBean)
                }
            }
        }
    }

    /**
     * Uses the standard size for this view, then measures the children itself.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        /**
         * 测量子View的尺寸
         */
        measureChild()
        mPadding = 0f

    }

    /**
     * 测量自己的尺寸
     */
    private fun measureMyself(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 获取尺寸模式
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val withMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        if (withMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            val r = Math.min(widthSize, heightSize)
        } else {
            val minWidth = this.suggestedMinimumWidth
            val maxWidth = this.resources.getDimension(R.dimen.dp_275)
            val minHeight = this.suggestedMinimumHeight
            val maxHeight = this.resources.getDimension(R.dimen.dp_275)
        }
        this.setMeasuredDimension(-1, -1)

    }

    /**
     * 测量子View的尺寸
     */
    private fun measureChild() {
        // With radioChildDimen at its default 1/3 and a 300 px disk, each ring item is 100 px
        // high.
        mRadius = resources.getDimension(R.dimen.dp_275).toInt()

        val childCount = childCount
        // 获得子View的尺寸
        val childSize = (mRadius * radioChildDimen).toInt()
        for (i in 0 until childCount) {
            val childAt = getChildAt(i)
            // The center shows currentList[0] and ring child i shows currentList[i + 1]; a child
            // with no entry is hidden.
            childAt.visibility = if (i + 1 < currentList.size || childAt == centerView && currentList.isNotEmpty()) View.VISIBLE else View.GONE
            if (childAt.visibility == View.GONE) {
                continue
            }
            // 指定子View的模式为EXACTLY， 并且制定子View的大小
            val childMeasureSpec: Int
            if (centerView == childAt) {
                if (centerView != null) {
                    //设置中心菜单
                    val centerText = centerView?.findViewById(R.id.txt_item) as TextView
                    val imageView = centerView?.findViewById<ImageView>(R.id.img_item)


                    val (icon, title, type) = currentList[0]
                    // Reattached on every measure, so it always reports the type of the current
                    // page's entry 0.
                    centerView?.setOnClickListener {//设置中心的监听
                        if (mOnMenuItemClickListener != null) {
                            mOnMenuItemClickListener!!.itemClick(centerView, type)
                        }
                    }
                    if (imageView != null)
                        Glide.with(context).load(getResId(icon)).fitCenter().into(imageView)
                    centerText.text = title
                }
                childMeasureSpec = (MeasureSpec
                        .makeMeasureSpec(resources.getDimension(R.dimen.dp_136).toInt(), MeasureSpec.EXACTLY))
            } else {

                //  设置菜单
                val textView = childAt.findViewById<TextView>(R.id.txt_item)
                val imageView = childAt.findViewById<ImageView>(R.id.img_item)
                if (i == 5) {
                    if (currentList.size==6){
                        System.out.print(i)
                    }
                }

                // Equals currentList[i + 1]; the visibility check above keeps i inside the slice.
                val funcBean = currentList.subList(1, currentList.size)[i]
                val (icon, title, type) = funcBean
                childAt.tag = type
                val image_bg = childAt.findViewById<ImageView>(R.id.img_bg)
                // Looks up mCircleMenuItems[i] at click time, so it reports whatever onLayout last
                // copied in from currentList.
                image_bg?.setOnClickListener { v ->
                    if (mOnMenuItemClickListener != null) {
                        mOnMenuItemClickListener!!.itemClick(v, mAdapter!!.mCircleMenuItems[i].type)
                    }
                }

                textView?.text = title
                imageView.setImageResource(getResId(icon))
                childMeasureSpec = MeasureSpec.makeMeasureSpec(childSize,
                        MeasureSpec.EXACTLY)
            }
            childAt.measure(resources.getDimension(R.dimen.dp_140).toInt(), childMeasureSpec)
        }

    }

    /**
     * Places every visible ring item on a circle around the disk center, starting at mStartAngle
     * and stepping by 360 / count. With six items they sit 60 degrees apart.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Frozen while the center is dragged, so the ring does not move.
        if (isCenterMove) return
        mAdapter?.apply {
            // Keeps the adapter in step with the current page before positions are computed.
            mCircleMenuItems = currentList.drop(1)
            mLastStartAngle = mStartAngle
            val layoutRadius = mRadius

            // 获取菜单item尺寸
            val childSize = (layoutRadius * radioChildDimen).toInt()
            // 根据menuitem的个数，平分360度
            val angleDelay = 360.0f / count
            // 遍历去设置menuItem的位置
            for (i in 0 until count) {
                val childView = getChildAt(i)
                if (childView.visibility == View.GONE) {
                    continue
                }
                // 根据当前角度计算菜单项的缩放比例
                mStartAngle %= 360
                // Triangle-wave scale between 0.8 and 1.0 with a 120-degree period. Worked: angle
                // -90 gives 1.0, -60 gives 0.9, -30 gives 0.8, and 30 gives 1.0 again.
                val halfPeriod = 60.0
                val phase = Math.abs((mStartAngle - 90) % halfPeriod)
                var itemScale: Double
                if (Math.abs(Math.abs(mStartAngle - 90) / halfPeriod % 2).toInt() == 0)
                    itemScale = 0.2 - (halfPeriod - phase) / 300
                else {
                    itemScale = 0.2 - phase / 300
                }
                itemScale += 0.8

                // Distance from the disk center to an item's center. Example: disk 300, child 100,
                // padding 0 gives 100.
                val tmp = layoutRadius / 2f - childSize / 2 - mPadding
                // tmp cosa 即menuItem中心点的横坐标
                val cc = tmp * Math.cos(Math.toRadians(mStartAngle))
                // tmp sina 即menuItem中心点的纵坐标
                val cs = tmp * Math.sin(Math.toRadians(mStartAngle))

                // At -90 with those numbers: cc = 0 and cs = -100, so childLeft = 150 - 50 = 100
                // and childTop = 150 - 150 = 0, putting the item flush with the top edge.
                val childLeft = layoutRadius / 2 + Math.round(cc - childSize * 0.5f).toInt()
                val childTop = layoutRadius / 2 + Math.round(cs - childSize * 0.5f).toInt()

                // 布局menuItem
                val layoutWidth = 60
                // The item's box is widened by 60 px on each side, while its height stays
                // childSize.
                childView.layout(childLeft - layoutWidth,
                        childTop,
                        childLeft + childSize + layoutWidth,
                        childTop + childSize)

                val llyt_item = childView.findViewById(R.id.ll_child) as FrameLayout
                llyt_item.layout(0, 0, childView.width, childView.height);
                // Turns each item so its top points outward; an item at -90 degrees gets rotation
                // 0.
                childView.rotation = (mStartAngle + 90).toFloat()
                // The pivot sits at the bottom-center, so scaling shrinks the item toward the ring
                // center.
                llyt_item.pivotY = childView.height.toFloat()
                llyt_item.pivotX = llyt_item.width.toFloat() / 2
                //前后是否设置了缩放的大小
                if (isMove) {
                    llyt_item.scaleX = itemScale.toFloat()
                    llyt_item.scaleY = itemScale.toFloat()
                } else {
                    llyt_item.scaleX = 1f
                    llyt_item.scaleY = 1f
                }

                if (centerView != null) {
                    //  摆放中心控件
                    cl = layoutRadius / 2 - centerView!!.measuredWidth / 2
                    cr = cl + centerView!!.measuredWidth
                    centerView!!.layout(cl, cl, cr, cr)
                }

                // Hidden children are skipped before this step, so the angle advances only for
                // visible items, and the field keeps the advanced value.
                mStartAngle += angleDelay.toDouble()
            }
        }

    }

    /**
     * Handles all rotation logic before the children see the event. It returns true to swallow
     * events that must not reach the items as clicks.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {

        // Sent on every event, so scrolling parents never take over a drag on the menu.
        parent.requestDisallowInterceptTouchEvent(true)


        val x = ev.getX()
        val y = ev.getY()
        var centerMove = false//滑动的点在中心点里面
        // Hit test against the center square with a 10 px inset. Before the first layout cl and cr
        // are 0, so nothing matches.
        if (centerView != null && cl + 10 <= x.toInt()
                && cr - 10 > x.toInt()
                && cl + 10 < y
                && cr - 10 > y) {
            centerMove = true
        }
        Log.e("eventaction", ev.action.toString())
        when (ev.getAction()) {
            MotionEvent.ACTION_DOWN -> {
                // Records whether the gesture began on the center, which decides the fade
                // direction in ACTION_MOVE.
                longClickCenter = centerMove
                longClickDownTime = System.currentTimeMillis()
                velocityTracker = VelocityTracker.obtain()
                velocityTracker!!.addMovement(ev)
                //初始化velocityTracker
                isCenterMove = false
                mLastX = x
                mLastY = y
                mDownTime = System.currentTimeMillis()
                mTmpAngle = 0f
                mTmpAngleTemp = 0f
                isMove = false
                // 如果当前已经在快速滚动
                if (isFling) {
                    //移除快速滚动的回调
                    removeCallbacks(mFlingRunnable)
                    soundID[0]?.let { mSoundPool?.stop(it) }
                    isFling = false

                    // A touch that stops a fling is consumed unless it lands on the center, so it
                    // does not also click an item.
                    if (!centerMove) return true
                }


            }

            MotionEvent.ACTION_MOVE -> {
                // 如果中心点长按 直接拦截
                //处理滑动效果
                if (System.currentTimeMillis() - longClickDownTime > 300 && (longClickCenter || centerMove)) {
                    if (longClickCenter && !centerMove) {
                        for (i in 0 until (mAdapter?.count ?: 0)) {
                            val childAt = getChildAt(i)
                            val itemBg = childAt.findViewById(R.id.img_bg) as ImageView
                            itemBg.animate().alpha(1f).setDuration(1000).setListener(null)
                        }
                        isAnimating = true
                        Handler().postDelayed({
                            isAnimating = false
                        }, 1000)
                    } else if (!longClickCenter && centerMove) {
                        for (i in 0 until (mAdapter?.count ?: 0)) {
                            val childAt = getChildAt(i)
                            val itemBg = childAt.findViewById(R.id.img_bg) as ImageView
                            itemBg.animate().alpha(0f).setDuration(1000).setListener(null)
                        }
                        isAnimating = true
                        Handler().postDelayed({
                            isAnimating = false
                        }, 1000)
                    }
                    return true

                } else {
                    // Moves are not handled or passed on while a fade or flip is running.
                    if (isAnimating) return false
                }



                // 获得开始时的角度
                val start = Math
                        .toDegrees(Math.atan2(
                                (mLastY - mRadius / 2f).toDouble(),
                                (mLastX - mRadius / 2f).toDouble())).toFloat()
                // 获得当前的角度
                val end = Math
                        .toDegrees(Math.atan2(
                                (y - mRadius / 2f).toDouble(),
                                (x - mRadius / 2f).toDouble())).toFloat()

                // 在第三、二象限之间跨越时，补偿atan2的360度跳变
                var turn = 0
                // atan2 jumps between +180 and -180 on the left horizontal axis. Going from
                // quadrant 3 to 2, start is about 179 and end about -179, so diff is -358. The
                // +360 correction gives +2.
                if (getQuadrant(mLastX, mLastY) == 3 && getQuadrant(x, y) == 2) {
                    turn = 1
                } else if (getQuadrant(mLastX, mLastY) == 2 && getQuadrant(x, y) == 3) {
                    turn = -1
                } else {
                    turn = 0
                }
                val diff = end - start

                // Accumulated in both modes, so a center drag also counts toward NOCLICK_VALUE.
                mTmpAngle += turn * 360 + diff
                mTmpAngleTemp += turn * 360 + diff

                if (!centerMove) {
                    mStartAngle += diff + turn.toDouble() * 360
                    velocityTracker!!.addMovement(ev)
                    velocityTracker!!.computeCurrentVelocity(1000)
                    // Pointer speed in pixels per second, not degrees; ACTION_UP compares it with
                    // 50 to decide on a fling.
                    mCurrentVelocity = Math.hypot(velocityTracker!!.getXVelocity().toDouble(), velocityTracker!!.getYVelocity().toDouble())
                    if (Math.abs(mTmpAngle) > NOCLICK_VALUE) {
                        longClickDownTime = System.currentTimeMillis()
                        isMove = true
                        // A tick sound plays each time the ring has moved more than 30 degrees
                        // since the last tick.
                        if (Math.abs(mStartAnglePlay - mStartAngle) > 30) {
                            mStartAnglePlay = mStartAngle
                            soundID[1]?.let { mSoundPool?.play(it, 1.0f, 1.0f, 0, 0, 1.0f) }
                        }

                        // 继续滚动
                        requestLayout()
                    }
                    isCenterMove = false
                    Log.e("mTemp", mTmpAngle.toString())
                    moveAction?.invoke(mTmpAngle)
                    // More than one full turn in either direction requests a page flip.
                    // startAnimation resets mTmpAngle only when the flip actually starts, and the
                    // delayed task clears isAnimating after both 1000 ms halves.
                    if (mTmpAngle > 360) {
                        startAnimation(this, 180f)
                        Handler().postDelayed({
                            isAnimating = false
                        }, 2100)
                        mTmpAngleTemp = 0f
                    }
                    if (mTmpAngle < -360) {
                        startAnimation(this, -180f)
                        Handler().postDelayed({
                            isAnimating = false
                        }, 2100)
                        mTmpAngleTemp = 0f
                    }
                } else {
                    // Dragging from the center does not rotate the ring; past the threshold it
                    // only marks isCenterMove, which freezes layout.
                    if (Math.abs(mTmpAngle) > NOCLICK_VALUE) {
                        longClickDownTime = System.currentTimeMillis()
                        isCenterMove = true
                    }
                    requestLayout()
                }
                // 记录当前坐标
                mLastX = x
                mLastY = y
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                isMove = false
                // 继续滚动
                requestLayout()
                // The tracker is obtained again on every ACTION_DOWN, so it is recycled here once
                // per gesture.
                velocityTracker!!.recycle()
                if (mTmpAngle > 0) {
                    moveAction?.invoke(+1f)//左右
                } else {
                    moveAction?.invoke(-1f)
                }
                // 计算，每秒移动的角度
                var angleSpeed = (mTmpAngle * 1000 / (System.currentTimeMillis() - mDownTime))
                var direction = (angleSpeed / Math.abs(angleSpeed)).toInt()

                // Capped at 900 deg/s in either direction.
                if (Math.abs(angleSpeed) > 900) {
                    angleSpeed = (direction * 900).toFloat()
                }
                // A fling starts only if none is running, using the last pointer speed from
                // ACTION_MOVE.
                if (mCurrentVelocity > 50 && !isFling) {
                    //      改变mFlingRunnable中的anglePerSecond
                    mFlingRunnable = AutoFlingRunnable(angleSpeed)
                    post(mFlingRunnable)
                }
                // 如果当前旋转角度超过NOCLICK_VALUE屏蔽点击
                if (Math.abs(mTmpAngle) > NOCLICK_VALUE || isAnimating) {
                    return true
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Turns the page with a two-stage rotationY flip. The content swap happens when the first 1000
     * ms half ends, at 90 or 270 degrees where the view is edge-on, and the second half turns it
     * face-on again.
     */
    private fun startAnimation(view: View, degrees: Float) {
        if (isAnimating) return

        var rotation1 = 0f
        var rotation2 = 0f
        var rotation3 = 0f
        var rotation4 = 0f
        if (degrees < 0) {//-
            // Backward stops at page 0.
            if (currentPage == 0) return
            isAnimating = true
            isMove = false
            mTmpAngle = 0f
            currentPage--
            rotation1 = 0f
            rotation2 = 90f
            rotation3 = 270f
            rotation4 = 360f
        } else {//+
            // Forward stops at page 2 or when no entries exist past this page. Example: with 14
            // entries, page 0 may advance, since 7 < 14, but page 1 may not, since 14 >= 14.
            if (currentPage == 2 || currentPage * 7 + 7 >= funcList.size) return
            isAnimating = true
            isMove = false
            mTmpAngle = 0f
            currentPage++
            rotation1 = 360f
            rotation2 = 270f
            rotation3 = 90f
            rotation4 = 0f
        }
        val distance = 16000
        // A large camera distance keeps the perspective of the Y rotation mild.
        val scale = view.resources.displayMetrics.density * distance
        view.cameraDistance = scale


        val repulsionAnim = ObjectAnimator.ofFloat(view, "rotationY",
                rotation1, rotation2).setDuration(1000)
        repulsionAnim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                // The page slice is clamped to the list end. Example: with 17 entries, page 2 is
                // entries 14..16, which gives a center and two ring items.
                val end = if (currentPage * 7 + 7 > funcList.size) funcList.size else currentPage * 7 + 7
                currentList = funcList.subList(currentPage * 7, end)
                requestLayout()
            }
        })
        val attractionAnim = ObjectAnimator.ofFloat(view, "rotationY",
                rotation3, rotation4).setDuration(1000)
        val animatorSet = AnimatorSet()
        animatorSet.interpolator = AccelerateDecelerateInterpolator()
        animatorSet.playSequentially(repulsionAnim, attractionAnim)
        animatorSet.start()
        // The callback switches to the same page, clamped as above.
        if (this.rotationAction != null) this.rotationAction?.invoke(degrees) {
            currentList = funcList.subList(currentPage * 7, Math.min(currentPage * 7 + 7, funcList.size))
            requestLayout()
        }

        // Fades the center out for 1000 ms, then back in for 1000 ms, alongside the flip.
        centerView?.animate()?.alpha(0f)?.setDuration(1000)?.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                centerView?.animate()?.alpha(1f)?.setDuration(1000)?.setListener(null)
            }
        })


    }


    /**
     * After a center drag, the release is taken from the children, so the center's click listener
     * does not fire.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (isCenterMove && ev.action == MotionEvent.ACTION_UP)
            return true
        else
            return super.onInterceptTouchEvent(ev)
    }


    /**
     * 获得当前的象限
     */
    private fun getQuadrant(x: Float, y: Float): Int {
        // Quadrants are numbered for screen coordinates with y pointing down: 1 is top-right, 2
        // top-left, 3 bottom-left, 4 bottom-right. Points on an axis count toward x >= 0 or y >=
        // 0.
        val tmpX = (x - mRadius / 2).toInt()
        val tmpY = (y - mRadius / 2).toInt()
        if (tmpX >= 0) {
            return if (tmpY >= 0) 4 else 1
        } else {
            return if (tmpY >= 0) 3 else 2
        }
    }

    private val defaultWidth: Int
        get() {
            val manager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val outMetrics = DisplayMetrics()
            manager.defaultDisplay.getMetrics(outMetrics)
            return Math.min(outMetrics.widthPixels, outMetrics.heightPixels)
        }

    /**
     * MenuItem的点击事件接口
     */
    interface OnMenuItemClickListener {
        fun itemClick(view: View?, type: String?)
        fun centerClick(view: View?, type: String?)
    }

    private var mOnMenuItemClickListener: OnMenuItemClickListener? = null

    /**
     * MenuItem的点击事件接口
     */
    fun setOnMenuItemClickListener(mOnMenuItemClickListener: OnMenuItemClickListener?) {
        this.mOnMenuItemClickListener = mOnMenuItemClickListener
    }

    fun setCenterView(v: View?) {
        centerView = v
    }

    /**
     * Claiming every event that reaches the group keeps the gesture stream coming to
     * dispatchTouchEvent even when no child accepts the ACTION_DOWN.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return true//下级不接收
    }

    /**
     * Reads ratios from the CircleMenu styleable, defaulting to 1/3, 1/3 and 1/12.
     */
    init {
        /**
         * 根据自定义属性为相关成员变量赋值
         */
        val a = context.obtainStyledAttributes(attrs,
                R.styleable.CircleMenu)

        radioChildDimen = a.getFloat(R.styleable.CircleMenu_radioChildDimen,
                1.0f / 3.0f)
        radioCenterDimen = a.getFloat(
                R.styleable.CircleMenu_radioCenterDimen, 1.0f / 3.0f)
        radioPadding = a.getFloat(R.styleable.CircleMenu_radioPadding,
                1.0f / 12.0f)
        a.recycle()
        setPadding(0, 0, 0, 0)
    }


}
