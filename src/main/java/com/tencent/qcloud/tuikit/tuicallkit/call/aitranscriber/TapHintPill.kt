/*
 * A non-interactive rounded pill with an icon and a hint text. It starts invisible and slightly
 * lowered. showTemporarily fades it in and slides it up, then posts a delayed task on the main
 * thread that fades it back down. The pending task is kept in hideTask so a repeat call or
 * detaching from the window can cancel it.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call.aitranscriber

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.tencent.qcloud.tuikit.tuicallkit.R
import com.tencent.qcloud.tuikit.tuicallkit.common.dp

internal class TapHintPill @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var hideTask: Runnable? = null

    init {
        // Not clickable, so the pill does not consume the taps it hints at.
        isClickable = false
        isFocusable = false
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = GradientDrawable().apply {
            // A radius far above the pill's height gives fully round ends.
            cornerRadius = 999f
            setColor(ContextCompat.getColor(context, R.color.tuicallkit_toast_background))
        }
        elevation = dp(8f, context).toFloat()
        // The hidden resting state: transparent and 6dp below its place, which showTemporarily
        // reverses.
        alpha = 0f
        translationY = dp(6f, context).toFloat()

        val icon = ImageView(context)
        icon.setImageResource(R.drawable.tuicallkit_icon_tap_hint)
        icon.setColorFilter(ContextCompat.getColor(context, R.color.tuicallkit_sheet_text3))
        icon.scaleType = ImageView.ScaleType.FIT_CENTER
        addView(icon, LayoutParams(dp(22, context), dp(22, context)))

        val text = TextView(context)
        text.setText(R.string.tuicallkit_cc_tap_hint)
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        text.setTextColor(ContextCompat.getColor(context, R.color.tuicallkit_sheet_text3))
        val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        lp.setMarginStart(dp(8, context))
        addView(text, lp)

        val hp = dp(8, context)
        setPadding(dp(10, context), hp, dp(14, context), hp)
    }

    fun showTemporarily() {
        // Cancels any earlier hide and running animation, so repeated calls restart the 3000 ms
        // timer from the latest call.
        hideTask?.let(mainHandler::removeCallbacks)
        animate().cancel()
        animate().alpha(1f).translationY(0f).setDuration(280).start()
        // Fade the pill back out after a short delay.
        val task = Runnable {
            animate().alpha(0f).translationY(dp(6f, context).toFloat()).setDuration(200).start()
        }
        hideTask = task
        // The delay runs from the start of the 280 ms fade-in, so the pill stays fully shown for
        // about 2.7 s.
        mainHandler.postDelayed(task, 3000)
    }

    override fun onDetachedFromWindow() {
        // Drops the pending hide so it does not run on a detached view.
        hideTask?.let(mainHandler::removeCallbacks)
        hideTask = null
        super.onDetachedFromWindow()
    }
}
