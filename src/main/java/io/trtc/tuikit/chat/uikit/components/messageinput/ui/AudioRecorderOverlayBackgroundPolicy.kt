/*
 * Builds a top-to-bottom gradient from one theme color: transparent at the top, alpha 179 of 255
 * at 42 percent height, and opaque from 67 percent down, so the lower part covers the screen.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.ui

import androidx.core.graphics.ColorUtils

object AudioRecorderOverlayBackgroundPolicy {
  fun createGradientSpec(baseColor: Int): OverlayGradientSpec {
    return OverlayGradientSpec(
        colors =
            intArrayOf(
                ColorUtils.setAlphaComponent(baseColor, 0),
                ColorUtils.setAlphaComponent(baseColor, 179),
                baseColor,
                baseColor,
            ),
        stops = floatArrayOf(0f, 0.42f, 0.67f, 1f),
        direction = GradientDirection.TOP_TO_BOTTOM,
    )
  }
}
