/*
 * Mounts itself full-screen into a host ViewGroup, with a dim layer behind a bottom-anchored panel
 * that holds one content view, and dismisses when the dim layer is tapped. show() swaps in the
 * content, attaches the sheet, then on a later frame pads the panel for the navigation bar and
 * slides it up while the dim fades in. dismiss() plays both animations in reverse, and only when
 * the panel animation ends does it detach the sheet and fire onDismiss. isDismissing is shared by
 * both paths, so a repeated dismiss does nothing and the post queued by show() does nothing once
 * dismissal has begun.
 */
package com.tencent.qcloud.tuikit.tuicallkit.common

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.tencent.qcloud.tuikit.tuicallkit.R

/**
 * Self-managed dismissable bottom-sheet presenter.
 *
 * This presenter manages host mounting, the dim layer, and tap-to-dismiss.
 */
class CallKitBottomSheet @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Style only picks the panel background drawable in show().
     */
    enum class Style { GENERIC, CALL_PANEL }

    private val logger = CallKitLogger.getLogger("CallKitBottomSheet")
    private val dimView = View(context).apply {
        setBackgroundColor(ContextCompat.getColor(context, R.color.tuicallkit_sheet_mask))
    }
    val panel: FrameLayout = HeightCappedPanel(context).apply {
        clipToOutline = true
    }
    /**
     * Set by dismiss() and cleared by show(); it blocks a second dismissal and stops the deferred
     * enter animation from starting after an exit has begun.
     */
    private var isDismissing = false

    /**
     * Called after the sheet removes itself at the end of the exit animation; withEndAction is
     * skipped when the animation is cancelled, so detaching mid-exit skips this too.
     */
    internal var onDismiss: (() -> Unit)? = null

    init {
        addView(dimView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        dimView.setOnClickListener { dismiss() }
        // Bottom padding tracks the visible navigation-bar inset; the value that ignores
        // visibility is only logged.
        ViewCompat.setOnApplyWindowInsetsListener(panel) { _, insets ->
            val systemBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            val rawBottom = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars()).bottom
            logger.info("sheet navBar bottom=$systemBottom ignoring=$rawBottom")
            panel.setPadding(panel.paddingLeft, panel.paddingTop, panel.paddingRight, systemBottom)
            insets
        }
        addView(panel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    fun show(host: ViewGroup, content: View, style: Style = Style.GENERIC) {
        isDismissing = false
        panel.setBackgroundResource(
            if (style == Style.CALL_PANEL) R.drawable.tuicallkit_bg_sheet_call_panel
            else R.drawable.tuicallkit_bg_sheet_generic
        )
        // Clearing first means a reused sheet holds only the newest content.
        panel.removeAllViews()
        panel.addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        host.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        ViewCompat.requestApplyInsets(this)
        dimView.alpha = 0f
        // Posted so layout has run and panel.height is measured; a 600px-tall panel starts 600px
        // below its resting place and slides up to 0.
        panel.post {
            if (isDismissing || parent == null) return@post
            val navigationBarInset = ViewCompat.getRootWindowInsets(panel)
                ?.getInsets(WindowInsetsCompat.Type.navigationBars())
                ?.bottom ?: 0
            logger.info("sheet root navBar bottom=$navigationBarInset paddingBottom=${panel.paddingBottom}")
            // Padding is only ever raised here, so a larger inset already applied by the listener
            // is kept.
            if (navigationBarInset > panel.paddingBottom) {
                panel.setPadding(panel.paddingLeft, panel.paddingTop, panel.paddingRight, navigationBarInset)
            }
            panel.translationY = panel.height.toFloat()
            panel.animate().translationY(0f).setDuration(ANIMATION_DURATION_MS).setInterpolator(DecelerateInterpolator()).start()
            dimView.animate().alpha(1f).setDuration(ANIMATION_DURATION_MS).start()
        }
    }

    fun dismiss() {
        if (parent == null || isDismissing) return
        isDismissing = true
        panel.animate().cancel()
        dimView.animate().cancel()
        dimView.animate().alpha(0f).setDuration(ANIMATION_DURATION_MS).start()
        // Moves by the sheet's height, which is at least the panel's height, so the panel ends
        // fully off-screen.
        panel.animate().translationY(height.toFloat()).setDuration(ANIMATION_DURATION_MS).setInterpolator(AccelerateInterpolator()).withEndAction {
            (parent as? ViewGroup)?.removeView(this)
            onDismiss?.invoke()
        }.start()
    }

    /**
     * Cancelling here stops pending animations from running on a view that is no longer attached.
     */
    override fun onDetachedFromWindow() {
        panel.animate().cancel()
        dimView.animate().cancel()
        super.onDetachedFromWindow()
    }

    /** Caps its height at [MAX_HEIGHT_RATIO] of the height offered by the
     * parent's measure spec. */
    private class HeightCappedPanel(context: Context) : FrameLayout(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // With a 2000px parent height the panel may measure up to 1400px; AT_MOST lets shorter
            // content stay shorter.
            val maxHeight = (MeasureSpec.getSize(heightMeasureSpec) * MAX_HEIGHT_RATIO).toInt()
            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST),
            )
        }

        private companion object {
            /** Fraction of the offered height the panel may use. */
            const val MAX_HEIGHT_RATIO = 0.7f
        }
    }

    private companion object {
        /** Duration of the enter and exit animations. */
        const val ANIMATION_DURATION_MS = 240L
    }
}
