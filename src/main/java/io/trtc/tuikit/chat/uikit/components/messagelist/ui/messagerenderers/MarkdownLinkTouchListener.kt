/*
 * Routes touches on a TextView so that a tap on a ClickableSpan fires it, while a hold still
 * reaches the enclosing bubble's long-press. ACTION_DOWN on a span records the span and posts a
 * delayed runnable. MOVE past the slop, or CANCEL, clears the span and removes that runnable. UP
 * clicks the span only if the runnable has not already run. All gesture state lives in this one
 * instance's fields, and attach creates a new instance for each TextView.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui.messagerenderers

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.TextView
import kotlin.math.abs

/**
 * Lets [ClickableSpan]s inside a [TextView] fire without breaking the bubble's
 * long-press: releases under the slop fire the span's `onClick`; holds that
 * outlive the long-press timeout dispatch a long click up the ancestors until
 * an `isLongClickable` one handles it, and the eventual `ACTION_UP` is
 * swallowed so we don't also fire `onClick` underneath it.
 */
class MarkdownLinkTouchListener private constructor(
    private val longPressTimeoutMs: Long,
    private val touchSlop: Int,
) : View.OnTouchListener {

    /**
     * Non-null only while a gesture that began on a span is in progress; MOVE, UP and CANCEL
     * return false when it is null, so touches off links fall through to the TextView.
     */
    private var pressedSpan: ClickableSpan? = null
    private var downX = 0f
    private var downY = 0f
    /**
     * Kept so that MOVE, UP and CANCEL can remove the exact runnable posted on DOWN.
     */
    private var pendingLongPress: Runnable? = null
    /**
     * Reset on each DOWN so that an earlier long press doesn't suppress the next tap.
     */
    private var longPressDispatched = false

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val textView = view as? TextView ?: return false
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> handleDown(textView, event)
            MotionEvent.ACTION_MOVE -> handleMove(textView, event)
            MotionEvent.ACTION_UP -> handleUp(textView)
            MotionEvent.ACTION_CANCEL -> handleCancel(textView)
            else -> false
        }
    }

    private fun handleDown(textView: TextView, event: MotionEvent): Boolean {
        // Returning false on a miss leaves the gesture to the TextView; returning true claims the
        // rest of the event stream.
        val span = findLinkAt(textView, event.x, event.y) ?: return false
        pressedSpan = span
        downX = event.x
        downY = event.y
        longPressDispatched = false
        Runnable {
            longPressDispatched = true
            dispatchLongClickToBubble(textView)
        }.also {
            pendingLongPress = it
            textView.postDelayed(it, longPressTimeoutMs)
        }
        return true
    }

    private fun handleMove(textView: TextView, event: MotionEvent): Boolean {
        if (pressedSpan == null) return false
        val dx = abs(event.x - downX)
        val dy = abs(event.y - downY)
        // Checked per axis: with a slop of 8, a 10px move on x drops the span even if y is
        // unchanged, and the later UP then returns false.
        if (dx > touchSlop || dy > touchSlop) {
            cancelPendingLongPress(textView)
            pressedSpan = null
        }
        return true
    }

    private fun handleUp(textView: TextView): Boolean {
        val span = pressedSpan ?: return false
        cancelPendingLongPress(textView)
        pressedSpan = null
        // A long press already went to an ancestor, so the UP is consumed without a click.
        if (!longPressDispatched) {
            span.onClick(textView)
        }
        return true
    }

    private fun handleCancel(textView: TextView): Boolean {
        if (pressedSpan == null) return false
        cancelPendingLongPress(textView)
        pressedSpan = null
        return true
    }

    private fun cancelPendingLongPress(textView: TextView) {
        pendingLongPress?.let { textView.removeCallbacks(it) }
        pendingLongPress = null
    }

    private fun findLinkAt(textView: TextView, x: Float, y: Float): ClickableSpan? {
        val spanned = textView.text as? Spanned ?: return null
        val layout = textView.layout ?: return null
        // Converts view coordinates to layout coordinates by removing padding and adding the
        // scroll offset.
        val adjustedX = x - textView.totalPaddingLeft + textView.scrollX
        val adjustedY = y - textView.totalPaddingTop + textView.scrollY
        val line = layout.getLineForVertical(adjustedY.toInt())
        // getLineForVertical and getOffsetForHorizontal clamp to the nearest line and offset, so
        // touches beside or outside the line's text are rejected here.
        if (adjustedY < layout.getLineTop(line) || adjustedY > layout.getLineBottom(line)) return null
        if (adjustedX < layout.getLineLeft(line) || adjustedX > layout.getLineRight(line)) return null
        val offset = layout.getOffsetForHorizontal(line, adjustedX)
        return spanned.getSpans(offset, offset, ClickableSpan::class.java).firstOrNull()
    }

    /**
     * Starts at the parent and climbs until a long-clickable view's performLongClick returns true.
     */
    private fun dispatchLongClickToBubble(view: View): Boolean {
        var current: View? = view.parent as? View
        while (current != null) {
            if (current.isLongClickable && current.performLongClick()) return true
            current = current.parent as? View
        }
        return false
    }

    companion object {
        fun attach(textView: TextView) {
            // The slop comes from this context's scaled configuration; the long-press timeout is
            // the static system value.
            val config = ViewConfiguration.get(textView.context)
            textView.setOnTouchListener(
                MarkdownLinkTouchListener(
                    longPressTimeoutMs = ViewConfiguration.getLongPressTimeout().toLong(),
                    touchSlop = config.scaledTouchSlop,
                ),
            )
        }
    }
}
