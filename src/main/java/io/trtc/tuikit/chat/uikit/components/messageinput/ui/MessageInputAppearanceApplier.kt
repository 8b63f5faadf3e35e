/*
 * Styles a message-input action button and builds fill backgrounds for it. applyActionButton takes
 * each property from the optional appearance, falling back to ActionButtonDefaults. It sets the
 * container background through fillDrawable, then runs icon mode or title mode, which hide either
 * the label or the icon. Both modes resize the container through updateSize. resolveIcon only
 * picks a drawable resource, so callers set the image themselves.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.ui

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import io.trtc.tuikit.chat.uikit.components.messageinput.config.MessageInputButtonAppearance
import io.trtc.tuikit.chat.uikit.components.messageinput.config.MessageInputFill

internal object MessageInputAppearanceApplier {

    /**
     * Fallback values for when the appearance is null or leaves a property unset. In icon mode
     * sizeDp is both width and height, and iconTint also colors the title text.
     */
    data class ActionButtonDefaults(
        val sizeDp: Int,
        val iconTint: Int,
        val fill: MessageInputFill = MessageInputFill.None,
        val cornerRadiusDp: Int? = null,
    )

    fun applyActionButton(
        container: FrameLayout,
        iconView: ImageView,
        labelView: TextView?,
        appearance: MessageInputButtonAppearance?,
        defaults: ActionButtonDefaults,
    ) {
        val density = container.resources.displayMetrics.density
        val fill = appearance?.fill ?: defaults.fill
        val cornerRadiusDp = appearance?.cornerRadiusDp ?: defaults.cornerRadiusDp
        container.background = fillDrawable(
            fill = fill,
            cornerRadiusDp = cornerRadiusDp,
            density = density,
        )
        /**
         * Title mode needs both a title and a label view. A title without a label view falls back
         * to icon mode, and a label view without a title is hidden.
         */
        if (appearance?.title == null || labelView == null) {
            labelView?.visibility = View.GONE
            applyIconMode(container, iconView, appearance, defaults, density)
        } else {
            applyTitleMode(container, iconView, labelView, appearance, defaults, density)
        }
    }

    fun resolveIcon(
        appearance: MessageInputButtonAppearance?,
        isActive: Boolean,
        defaultIcon: Int,
    ): Int = when {
        // The active icon wins only while active and when set; otherwise iconRes, then
        // defaultIcon, so an inactive button with only activeIconRes shows defaultIcon.
        appearance != null && isActive && appearance.activeIconRes != null -> appearance.activeIconRes
        appearance?.iconRes != null -> appearance.iconRes
        else -> defaultIcon
    }

    private fun applyIconMode(
        container: FrameLayout,
        iconView: ImageView,
        appearance: MessageInputButtonAppearance?,
        defaults: ActionButtonDefaults,
        density: Float,
    ) {
        iconView.visibility = View.VISIBLE
        // Clears horizontal padding that an earlier title-mode call may have left on the same
        // container.
        container.setPadding(0, 0, 0, 0)
        container.updateSize(
            widthPx = ((appearance?.widthDp ?: defaults.sizeDp) * density).toInt(),
            heightPx = ((appearance?.heightDp ?: defaults.sizeDp) * density).toInt(),
        )
        iconView.setColorFilter(appearance?.iconTint ?: defaults.iconTint)
        // If the icon's params are not FrameLayout params, sizing and centering are skipped,
        // though visibility, container size and tint are already applied.
        val params = iconView.layoutParams as? FrameLayout.LayoutParams ?: return
        // Without iconSizeDp the icon fills the container; iconSizeDp 24 at density 2.0 gives a
        // centered 48 by 48 px icon.
        params.width = appearance?.iconSizeDp?.let { (it * density).toInt() } ?: FrameLayout.LayoutParams.MATCH_PARENT
        params.height = appearance?.iconSizeDp?.let { (it * density).toInt() } ?: FrameLayout.LayoutParams.MATCH_PARENT
        params.gravity = Gravity.CENTER
        iconView.layoutParams = params
    }

    private fun applyTitleMode(
        container: FrameLayout,
        iconView: ImageView,
        labelView: TextView,
        appearance: MessageInputButtonAppearance,
        defaults: ActionButtonDefaults,
        density: Float,
    ) {
        iconView.visibility = View.GONE
        labelView.visibility = View.VISIBLE
        labelView.text = appearance.title
        labelView.setTextColor(appearance.titleColor ?: defaults.iconTint)
        appearance.titleSizeSp?.let { labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, it) }
        val horizontalPaddingPx = ((appearance.horizontalPaddingDp ?: 0) * density).toInt()
        container.setPadding(horizontalPaddingPx, 0, horizontalPaddingPx, 0)
        // Width wraps the title plus padding unless widthDp is given; height falls back to sizeDp,
        // so 36dp at density 3.0 gives 108px.
        container.updateSize(
            widthPx = appearance.widthDp?.let { (it * density).toInt() } ?: ViewGroup.LayoutParams.WRAP_CONTENT,
            heightPx = ((appearance.heightDp ?: defaults.sizeDp) * density).toInt(),
        )
    }

    private fun View.updateSize(widthPx: Int, heightPx: Int) {
        val params = layoutParams ?: return
        // Skips the reassignment when nothing changed, because setting layoutParams requests a new
        // layout pass; a view with no params is left unsized.
        if (params.width == widthPx && params.height == heightPx) return
        params.width = widthPx
        params.height = heightPx
        layoutParams = params
    }

    fun fillDrawable(
        fill: MessageInputFill?,
        cornerRadiusDp: Int?,
        density: Float,
    ): Drawable? {
        // A radius of -1 requests a fully rounded (pill) shape.
        val radius = when (cornerRadiusDp) {
            // No radius means square corners.
            null -> 0f
            -1 -> PILL_CORNER_RADIUS_DP * density
            else -> cornerRadiusDp * density
        }
        return when (fill) {
            // A null result removes any background the container had before.
            null, MessageInputFill.None -> null
            is MessageInputFill.Color -> GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(fill.color)
                cornerRadius = radius
            }
            is MessageInputFill.Gradient -> GradientDrawable(
                fill.direction.toGradientOrientation(),
                fill.colors.toIntArray(),
            ).apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = radius
            }
        }
    }

    private fun MessageInputFill.GradientDirection.toGradientOrientation(): GradientDrawable.Orientation =
        when (this) {
            MessageInputFill.GradientDirection.TOP_BOTTOM -> GradientDrawable.Orientation.TOP_BOTTOM
            MessageInputFill.GradientDirection.BOTTOM_TOP -> GradientDrawable.Orientation.BOTTOM_TOP
            MessageInputFill.GradientDirection.LEFT_RIGHT -> GradientDrawable.Orientation.LEFT_RIGHT
            MessageInputFill.GradientDirection.RIGHT_LEFT -> GradientDrawable.Orientation.RIGHT_LEFT
            MessageInputFill.GradientDirection.TOP_LEFT_BOTTOM_RIGHT -> GradientDrawable.Orientation.TL_BR
            MessageInputFill.GradientDirection.BOTTOM_RIGHT_TOP_LEFT -> GradientDrawable.Orientation.BR_TL
        }

    /**
     * Any radius of at least half the button's shorter side gives fully round ends; 999dp at
     * density 2.0 is 1998px.
     */
    private const val PILL_CORNER_RADIUS_DP = 999f
}
