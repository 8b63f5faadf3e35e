/*
 * Pairs an ImageElement with the id of its message.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import io.trtc.tuikit.chat.uikit.components.imageviewer.ImageElement

internal data class ImageViewerMediaEntry(
    val messageId: String,
    val element: ImageElement
)
