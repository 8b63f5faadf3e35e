/*
 * Places a single battle widget over the area covered by all seats of a layout. addFillScreenView
 * clears earlier children, takes the bounding box of the seat regions in canvas units, scales it
 * by view width over canvas width, and adds the view with that size and margins. The width starts
 * at 720dp and is replaced by the measured size on each measure pass, so calls made before the
 * first measure use that default.
 */
package io.trtc.tuikit.atomicxcore.impl.view.live.layer

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout

import io.trtc.tuikit.atomicxcore.impl.common.Log
import io.trtc.tuikit.atomicxcore.impl.view.live.SeatLayout
import io.trtc.tuikit.atomicxcore.impl.view.live.dip2px

import kotlin.math.max
import kotlin.math.min

internal class BattleWidgetsLayerView(
    context: Context,
    roomId: String,
) : FrameLayout(context) {
    private val oid = hashCode()
    private val logger: Log = Log.getLiveLog("BattleWidgetsLayerView")

    private var roomId = ""
    private var parentWidth = 0
    private var parentHeight = 0

    init {
        logger.info("BattleWidgetsLayerView new OID:$oid,roomId:$roomId")
        this.roomId = roomId
        parentWidth = dip2px(720f, context)
        parentHeight = dip2px(1280f, context)
    }

    fun addFillScreenView(view: View, seatLayout: SeatLayout) {
        removeAllViews()
        val rect = Rect().apply {
            left = Int.MAX_VALUE
            top = Int.MAX_VALUE
            right = 0
            bottom = 0
        }
        // Example: canvas width 720 and view width 1080 give scale 1.5; seats (0,100,360x640) and
        // (360,100,360x640) give a box of left 0, top 100, right 720, bottom 740, so the view is
        // 1080x960 with top margin 150.
        seatLayout.seatList.forEach {
            rect.left = min(rect.left, it.region.x)
            rect.top = min(rect.top, it.region.y)
            rect.right = max(rect.right, it.region.x + it.region.w)
            rect.bottom = max(rect.bottom, it.region.y + it.region.h)
        }

        // One factor, taken from the widths, scales both axes, so the box keeps the canvas
        // proportions.
        val scale = parentWidth / seatLayout.canvas.w.toFloat()
        val layoutParams = LayoutParams(
            (rect.width() * scale).toInt(),
            (rect.height() * scale).toInt()
        )
        layoutParams.topMargin = (rect.top * scale).toInt()
        layoutParams.leftMargin = (rect.left * scale).toInt()
        logger.info("addFillScreenView OID:$oid l:${layoutParams.leftMargin},t:${layoutParams.topMargin},w:${layoutParams.width},h:${layoutParams.height}")
        addView(view, layoutParams)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        parentWidth = measuredWidth
        parentHeight = measuredHeight
    }
}
