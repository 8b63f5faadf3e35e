package io.trtc.tuikit.chat.uikit.components.messageinput.config

import androidx.annotation.ColorInt

/**
 * Fill used by message input UI.
 *
 * [Color] covers solid colors, and [Gradient] covers multi-color gradients.
 */
public sealed class MessageInputFill {

    /**
     * An explicit no-fill value, distinct from leaving a fill property null.
     */
    public object None : MessageInputFill()

    /** Solid fill. */
    public data class Color(
        @param:ColorInt val color: Int,
    ) : MessageInputFill()

    /** Gradient fill; requires at least two colors. */
    public data class Gradient(
        val colors: List<Int>,
        val direction: GradientDirection = GradientDirection.LEFT_RIGHT,
    ) : MessageInputFill() {
        init {
            // Throws IllegalArgumentException for fewer than two colors, so an empty or
            // single-color list never builds a Gradient.
            require(colors.size >= MIN_GRADIENT_COLOR_COUNT) {
                "Gradient fill requires at least two colors."
            }
        }
    }

    /** Gradient orientation. */
    public enum class GradientDirection {
        TOP_BOTTOM,
        BOTTOM_TOP,
        LEFT_RIGHT,
        RIGHT_LEFT,
        TOP_LEFT_BOTTOM_RIGHT,
        BOTTOM_RIGHT_TOP_LEFT,
    }

    private companion object {
        const val MIN_GRADIENT_COLOR_COUNT = 2
    }
}
