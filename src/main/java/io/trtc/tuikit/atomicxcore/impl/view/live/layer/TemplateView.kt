/*
 * Lays out seat video views from a seat template whose regions are in canvas units; each child
 * must carry its SeatInfo as its tag. onMeasure sizes each child to its region times a scale
 * factor, and onLayout places it at the scaled region origin minus a centring offset. With no
 * template or an empty seat list, both passes fall back to plain FrameLayout behaviour. Template
 * 601 scales to cover the screen, centres small windows for users not on a seat, and pins small
 * windows to the right edge when the logged-in user holds a seat.
 */
package io.trtc.tuikit.atomicxcore.impl.view.live.layer

import android.content.Context
import android.graphics.Point
import android.util.SparseArray
import android.widget.FrameLayout

import io.trtc.tuikit.atomicxcore.api.live.SeatInfo
import io.trtc.tuikit.atomicxcore.api.login.LoginStore
import io.trtc.tuikit.atomicxcore.impl.common.Log
import io.trtc.tuikit.atomicxcore.impl.view.live.SeatLayout
import io.trtc.tuikit.atomicxcore.impl.view.live.dip2px

internal class TemplateView(
    context: Context,
    roomId: String,
) : FrameLayout(context) {
    private val oid = hashCode()
    private val logger: Log = Log.getLiveLog("TemplateView")

    private var roomId = ""
    /**
     * These start at 720x1280 dp and become the measured size once onMeasure runs with a non-empty
     * template; scale and offset are computed from them.
     */
    private var parentWidth: Int = 0
    private var parentHeight: Int = 0

    private var isTransparentBackground = false
    var template: SeatLayout? = null

    init {
        logger.info("TemplateView new OID:$oid, roomId:$roomId")
        this.roomId = roomId
        parentWidth = dip2px(720f, context)
        parentHeight = dip2px(1280f, context)
    }

    /**
     * 计算偏移点
     * 画布按比例缩放后左右/上下可能会出现空缺，此处取两边空缺的一半为偏移值，以正中间对齐。
     */
    private fun calculateOffsetPoint(layout: SeatLayout, selfInSeat: Boolean, seatInfo: SeatInfo): Point {
        // The offset stays (0,0) unless all three conditions hold, so other templates, seated
        // users and full-canvas regions are never shifted.
        val offset = Point(0, 0)
        if (TEMPLATE_DYNAMIC_FLOAT_ID_601 == layout.canvas.templateID // 是动态浮动潮流模版
            && !selfInSeat //  并且自己不在麦上
            && seatInfo.region.h < layout.canvas.h && seatInfo.region.w < layout.canvas.w // 小窗口需要偏移一点
        ) {
            // 计算模版的宽高比

            val templateAspectRatio = layout.canvas.w.toFloat() / layout.canvas.h
            // 计算屏幕的宽高比
            val screenAspectRatio = parentWidth.toFloat() / parentHeight

            val tempParentWidth =
                (parentHeight * layout.canvas.w).toFloat() / layout.canvas.h
            val tempParentHeight =
                (parentWidth * layout.canvas.h).toFloat() / layout.canvas.w

            if (templateAspectRatio >= screenAspectRatio) {
                // Example: a 720x1280 canvas (ratio 0.5625) on a 1080x2340 view (ratio 0.4615) is
                // 1316.25 wide when scaled to the view height, so offset.x = 658.125 * (1 -
                // 0.4615/0.5625) = 118, half of the 236 px overflow, which centres it.
                offset.x = ((tempParentWidth / 2) * (1 - screenAspectRatio / templateAspectRatio)).toInt()
            } else {
                offset.y = ((tempParentHeight / 2) * (1 - templateAspectRatio / screenAspectRatio)).toInt()
            }
        }
        return offset
    }

    /**
     * 计算缩放因子
     * 有三种情况：
     * 1、当模版的宽高比大于等于屏幕的宽高比，且模版ID非601时，取 (屏幕宽度 / 画布宽度) 的值。
     * 2、当模版的宽高比大于等于屏幕的宽高比，且模版ID为601时，取 ((屏幕高度 * 画布宽度) / 画布高度) / 画布宽度 的值。
     * 3、当模版的宽高比小于屏幕的宽高比时，模版ID为601取 ((屏幕宽度 * 画布高度) / 画布宽度) / 画布高度 的值，否则取 (屏幕高度 / 画布高度) 的值。
     */
    private fun calculateScale(layout: SeatLayout): Float {
        val scale: Float
        val scaledCanvasSide: Float

        // 计算模版的宽高比
        val templateAspectRatio = layout.canvas.w.toFloat() / layout.canvas.h
        // 计算屏幕的宽高比
        val screenAspectRatio = parentWidth.toFloat() / parentHeight
        // 计算原始宽度缩放尺倍数
        val widthScale = parentWidth.toFloat() / layout.canvas.w
        // Both 601 branches reduce to the factor of the axis the canvas overflows (view height /
        // canvas height here, view width / canvas width below), so the canvas covers the view;
        // other templates use the other axis and fit inside it. Example: a 720x1280 canvas on
        // 1080x2340 gives 1.5 normally and 2340/1280 = 1.83 for 601.
        if (templateAspectRatio >= screenAspectRatio) {
            // 如果模版的宽高比大于等于屏幕的宽高比
            // 按屏幕高度缩放后的画布宽度
            scaledCanvasSide = (parentHeight * layout.canvas.w).toFloat() / layout.canvas.h
            scale = if (TEMPLATE_DYNAMIC_FLOAT_ID_601 == layout.canvas.templateID)// 是动态浮动潮流模版
                scaledCanvasSide / layout.canvas.w
            else
                widthScale
        } else {
            // 如果模版的宽高比小于屏幕的宽高比
            // 按屏幕宽度缩放后的画布高度
            scaledCanvasSide = (parentWidth * layout.canvas.h).toFloat() / layout.canvas.w
            scale = if (TEMPLATE_DYNAMIC_FLOAT_ID_601 == layout.canvas.templateID) scaledCanvasSide / layout.canvas.h else parentHeight.toFloat() / layout.canvas.h
        }
        return scale
    }

    /**
     * 是否按全屏布局：麦位不多于一个，或该麦位与画布同大
     */
    private fun isFullScreenLayoutBySeatLayout(layout: SeatLayout, seatInfo: SeatInfo?): Boolean {
        // With two or more seats, only a seat whose region equals the canvas size qualifies, so
        // the null that onMeasure passes first yields false.
        if (layout.seatList != null) {
            // 大小大于1的时候才判断，如果等于一直返回true，整个屏幕都显示
            if (layout.seatList.size > 1) {
                // 未传入seatInfo时返回false
                return seatInfo != null && seatInfo.region.w == layout.canvas.w && seatInfo.region.h == layout.canvas.h
            }
        }
        return true
    }

    /**
     * When this is true, onLayout ignores region.x and pins the view to the right edge with a 12dp
     * margin.
     */
    private fun isOffsetXIn601Template(layout: SeatLayout, selfInSeat: Boolean, seatInfo: SeatInfo): Boolean {
        if (TEMPLATE_DYNAMIC_FLOAT_ID_601 == layout.canvas.templateID // 是动态浮动潮流模版
            && selfInSeat //  并且自己在麦上
            && seatInfo.region.h < layout.canvas.h && seatInfo.region.w < layout.canvas.w // 小窗口
        ) {
            // 模版坐标修改为从右边算
            return true
        }
        return false
    }

    /**
     * Compares the logged-in user's ID with each seat's user ID in the current template; it is
     * false when there is no template.
     */
    private fun selfInSeat(): Boolean {
        if (template?.seatList == null) {
            return false
        }
        for (seat in template!!.seatList) {
            val loginUserInfo = LoginStore.shared.loginState.loginUserInfo.value
            if (loginUserInfo?.userID == seat.userInfo.userID) {
                return true
            }
        }
        return false
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // 没有麦位模版或者模版麦位为空，全屏
        if (template?.seatList == null || template?.seatList!!.isEmpty()) {
            super.onLayout(changed, l, t, r, b)
            return
        }
        if (childCount <= 0) {
            super.onLayout(changed, l, t, r, b)
            return
        }

        val layout = template!!
        val count = childCount
        val selfInSeat = selfInSeat()

        val scale = calculateScale(layout)

        (0 until count).forEach { index ->
            val view = getChildAt(index)
            // Every child must have a SeatInfo tag; any other tag, or none, makes this cast throw.
            val seatInfo = view.tag as SeatInfo
            // 计算偏移点
            val offset = calculateOffsetPoint(layout, selfInSeat, seatInfo)

            // 左上右下
            val left = if (isOffsetXIn601Template(layout, selfInSeat, seatInfo)) {
                parentWidth - view.measuredWidth - dip2px(12f, context)
            } else {
                (seatInfo.region.x * scale - offset.x).toInt()
            }
            val top = (seatInfo.region.y * scale - offset.y).toInt()
            // Right and bottom come from the size set in onMeasure, not from region.w/h, so
            // children stretched to full screen keep the view's size.
            val right = left + view.measuredWidth
            val bottom = top + view.measuredHeight
            view.layout(left, top, right, bottom)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // super measures this view and its children first; the code below then overrides each
        // child's size with exact specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // 没有麦位模版或者模版麦位为空时不处理
        if (template?.seatList == null || template?.seatList!!.isEmpty()) {
            return
        }

        parentWidth = measuredWidth
        parentHeight = measuredHeight
        val layout = template!!

        // 透明背景
        if (isTransparentBackground) {
            setBackgroundResource(android.R.color.transparent)
        }

        val count = childCount
        if (count <= 0) {
            return
        }
        // With at most one seat, only the first child is measured, to the full view size; any
        // later children keep the size super gave them.
        if (isFullScreenLayoutBySeatLayout(layout, null)) {
            getChildAt(0).measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY))
            return
        }
        val scale = calculateScale(layout)
        (0 until count).forEach { index ->
            val view = getChildAt(index)
            val seatInfo = view.tag as SeatInfo
            if (view.visibility == GONE) {
                // view 不可见的时候，不测量
                return@forEach
            }
            var w = (seatInfo.region.w * scale).toInt()
            var h = (seatInfo.region.h * scale).toInt()
            // A seat whose region equals the canvas is stretched to the whole view: a 720x1280
            // region on a 1080x2340 view becomes 1080x2340 rather than 1080x1920.
            if (isFullScreenLayoutBySeatLayout(layout, seatInfo)) {
                w = parentWidth
                h = parentHeight
            }
            view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
        }
    }

    /**
     * 是否透明背景
     */
    fun setBackgroundTransparent(isTransparent: Boolean) {
        if (isTransparent == this.isTransparentBackground) {
            return
        }
        this.isTransparentBackground = isTransparent
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        logger.info("setVisibility OID:$oid visibility:${VISIBILITY_MAP[visibility]}")
    }

    companion object {
        /**
         * This template ID triggers cover scaling, the centring offset and right-edge pinning.
         */
        private const val TEMPLATE_DYNAMIC_FLOAT_ID_601 = 601
        private val VISIBILITY_MAP = SparseArray<String>().apply {
            put(VISIBLE, "VISIBLE")
            put(INVISIBLE, "INVISIBLE")
            put(GONE, "GONE")
        }
    }
}
