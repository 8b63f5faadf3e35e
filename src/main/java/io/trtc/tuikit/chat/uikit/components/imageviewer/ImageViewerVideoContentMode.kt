/*
 * Whether a video page shows a snapshot or the player preview.
 */
package io.trtc.tuikit.chat.uikit.components.imageviewer

enum class ImageViewerVideoContentMode {
    SnapshotPreview,
    PlayerPreview,
}
