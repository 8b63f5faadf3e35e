/*
 * Paints a filled rounded rectangle with a downward arrow along its bottom edge, as the background
 * for whatever children it holds. The arrow's x comes from setArrowCenterX or otherwise from a
 * default that follows the layout direction, and it is clamped away from the corners on every
 * draw. The color and anchor are only stored by the setters and applied in onDraw.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.widget.FrameLayout

internal class TranscriptionBubbleView(context: Context) : FrameLayout(context) {
    private val density = context.resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val path = Path()
    private var arrowCenterX: Float? = null
    private var bubbleColor = 0

    init {
        // Without this, the FrameLayout would never call onDraw.
        setWillNotDraw(false)
    }

    fun setBubbleColor(value: Int) {
        bubbleColor = value
        invalidate()
    }

    fun setArrowCenterX(value: Float) {
        arrowCenterX = value
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val arrowHeight = 14f * density
        // The arrow takes the bottom 14dp, and the body ends above it.
        val body = height - arrowHeight
        val cornerRadius = 8f * density
        val arrowHalfWidth = 12f * density

        path.reset()
        path.addRoundRect(RectF(0f, 0f, width.toFloat(), body), cornerRadius, cornerRadius, Path.Direction.CW)
        // Without an anchor, the arrow sits 64dp from the end edge.
        val fallback = if (layoutDirection == LAYOUT_DIRECTION_RTL) {
            64f * density
        } else {
            width.toFloat() - 64f * density
        }
        // Example at density 3 and width 900px: the margin is 24 + 36 = 60px, so the center is
        // clamped to 60..840, and the LTR fallback 900 - 192 = 708 stays unchanged.
        val centerX = (arrowCenterX ?: fallback).coerceIn(
            cornerRadius + arrowHalfWidth,
            width - cornerRadius - arrowHalfWidth
        )
        path.moveTo(centerX - arrowHalfWidth, body)
        path.lineTo(centerX, height.toFloat())
        path.lineTo(centerX + arrowHalfWidth, body)
        path.close()
        // The color is applied at draw time, so setBubbleColor only has to invalidate.
        paint.color = bubbleColor
        canvas.drawPath(path, paint)
        super.onDraw(canvas)
    }
}
