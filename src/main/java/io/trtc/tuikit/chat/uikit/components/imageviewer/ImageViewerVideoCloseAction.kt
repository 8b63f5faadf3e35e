/*
 * Lists what closing a video page does; its only value exits the viewer.
 */
package io.trtc.tuikit.chat.uikit.components.imageviewer

enum class ImageViewerVideoCloseAction {
    ExitViewer,
}
