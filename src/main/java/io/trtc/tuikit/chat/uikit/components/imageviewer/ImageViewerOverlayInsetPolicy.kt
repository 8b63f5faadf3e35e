/*
 * Computes overlay margins by adding safe-area insets to base margins; in right-to-left layouts
 * the end margin uses the left inset.
 */
package io.trtc.tuikit.chat.uikit.components.imageviewer

object ImageViewerOverlayInsetPolicy {

    fun bottomMargin(baseBottom: Int, insets: ImageViewerSafeAreaInsets, extraBottom: Int = 0): Int =
        baseBottom + insets.bottom + extraBottom

    fun endMargin(baseEnd: Int, insets: ImageViewerSafeAreaInsets, isRtl: Boolean): Int =
        baseEnd + if (isRtl) insets.left else insets.right
}
