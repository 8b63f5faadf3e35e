/*
 * Outcomes of a center tap on a video page: nothing, or starting a download.
 */
package io.trtc.tuikit.chat.uikit.components.imageviewer

enum class ImageViewerVideoTapAction {
    None,
    RequestDownload,
}
