/*
 * Shows one seat's video view, with an optional widget stacked above it, and can cut holes out of
 * itself. setHoles turns the hole rectangles into the remaining visible rectangles and a path.
 * dispatchDraw clips all children to that path, and dispatchTouchEvent refuses gestures that start
 * outside it.
 */
package io.trtc.tuikit.atomicxcore.impl.view.live_view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import io.trtc.tuikit.atomicxcore.api.live.SeatInfo
import io.trtc.tuikit.atomicxcore.impl.view.TUIVideoView

internal class AtomicSeatView(
    context: Context,
    seat: SeatInfo,
) : FrameLayout(context) {

    val videoView = TUIVideoView(context).also {
        addView(it, frameMatchParentLp())
    }
    var seat: SeatInfo = seat
    var widget: View? = null
        set(value) {
            if (field !== value) {
                widget?.let(::removeView)
                field = value
                value?.let { addView(it, frameMatchParentLp()) }
            }
        }

    private var visibleRects: List<Rect>? = null
    private var visiblePath: Path? = null

    init {
        clipChildren = true
    }

    fun setHoles(holes: List<Rect>) {
        val base = Rect(0, 0, width, height)
        // Holes are in this view's own pixels and are measured against its current size, so this
        // only works after layout. With no holes, or with holes that miss the view entirely, rects
        // is null and clipping is turned off.
        val rects = if (holes.isEmpty()) null else subtractRects(base, holes).takeIf { it != listOf(base) }
        // When the visible area is unchanged, the path is not rebuilt and the view is not redrawn.
        if (rects == visibleRects) {
            return
        }
        visibleRects = rects
        visiblePath = rects?.let { Path().apply { it.forEach { rect -> addRect(RectF(rect), Path.Direction.CW) } } }
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        val path = visiblePath
        if (path == null) {
            super.dispatchDraw(canvas)
            return
        }
        val state = canvas.save()
        canvas.clipPath(path)
        super.dispatchDraw(canvas)
        canvas.restoreToCount(state)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        visibleRects?.let { rects ->
            val isDown = ev.actionMasked == MotionEvent.ACTION_DOWN ||
                ev.actionMasked == MotionEvent.ACTION_POINTER_DOWN
            // Only a first finger or a new pointer is tested. A down outside every visible rect
            // returns false, so this view does not take that gesture.
            if (isDown) {
                val x = ev.getX(ev.actionIndex).toInt()
                val y = ev.getY(ev.actionIndex).toInt()
                if (!rects.any { it.contains(x, y) }) {
                    return false
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
