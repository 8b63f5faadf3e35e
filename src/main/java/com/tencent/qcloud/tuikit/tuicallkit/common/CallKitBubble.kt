package com.tencent.qcloud.tuikit.tuicallkit.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.tencent.qcloud.tuikit.tuicallkit.R

/** Bubble with a downward arrow below its stacked content. */
open class CallKitBubble @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    /** Vertical stack for rows added by subclasses. */
    protected val stackView = LinearLayout(context)
    private val arrowView = ArrowView(context)
    private var arrowOffsetX = 0f

    init {
        // The arrow sits past the bottom edge, so clipping is off for it to be drawn at all.
        clipToPadding = false
        clipChildren = false
        elevation = dp(14f, context).toFloat()
        setBackgroundResource(R.drawable.tuicallkit_bg_bubble)
        stackView.orientation = LinearLayout.VERTICAL
        addView(stackView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(6, context)
            bottomMargin = dp(6, context)
        })
        // The arrow is 18dp by 11dp. It is added after the stack, so it draws on top.
        addView(arrowView, LayoutParams(dp(18, context), dp(11, context)))
    }

    /**
     * Moves the arrow so its x-center sits at [offset] in this view's
     * coordinates, clamped to the bubble's horizontal extent.
     *
     * @param offset x-coordinate in this view's coordinate space.
     */
    fun setArrowCenterX(offset: Float) {
        // The position only takes effect in onLayout, hence the layout request.
        arrowOffsetX = offset
        requestLayout()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The arrow overlaps the bubble's bottom edge by 1px.
        val clamped = (arrowOffsetX - arrowView.width / 2f).coerceIn(0f, (width - arrowView.width).toFloat())
        arrowView.layout(clamped.toInt(), height - 1, clamped.toInt() + arrowView.width, height - 1 + arrowView.height)
    }

    /** Downward triangle filled with the bubble background color. */
    private inner class ArrowView(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.tuicallkit_bubble_background)
            style = Paint.Style.FILL
        }
        private val path = Path()

        override fun onDraw(canvas: Canvas) {
            // The path is rebuilt from the current size on each draw, so it follows any resize.
            path.reset()
            path.moveTo(0f, 0f)
            path.lineTo(width.toFloat(), 0f)
            path.lineTo(width / 2f, height.toFloat())
            path.close()
            canvas.drawPath(path, paint)
        }
    }
}
