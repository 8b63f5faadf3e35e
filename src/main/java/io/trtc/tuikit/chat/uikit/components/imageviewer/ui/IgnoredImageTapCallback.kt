package io.trtc.tuikit.chat.uikit.components.imageviewer.ui

import io.trtc.tuikit.chat.uikit.components.imageviewer.ImageElement

// Tap handler that ignores the tapped item.
internal object IgnoredImageTapCallback : (ImageElement?) -> Unit {
    /**
     * The body is empty, so taps, including null elements, have no effect.
     */
    override fun invoke(element: ImageElement?) {}
}
