/*
 * Maps video page state to UI decisions: the player preview shows only with video data, otherwise
 * a snapshot.
 */
package io.trtc.tuikit.chat.uikit.components.imageviewer

object ImageViewerVideoPlaybackPolicy {
    fun contentMode(hasVideoData: Boolean): ImageViewerVideoContentMode {
        return if (hasVideoData) {
            ImageViewerVideoContentMode.PlayerPreview
        } else {
            ImageViewerVideoContentMode.SnapshotPreview
        }
    }

    /**
     * Data already present or a download running both give None, so a tap requests a download only
     * once neither holds.
     */
    fun centerTapAction(isDownloading: Boolean, hasVideoData: Boolean): ImageViewerVideoTapAction {
        return when {
            isDownloading -> ImageViewerVideoTapAction.None
            hasVideoData -> ImageViewerVideoTapAction.None
            else -> ImageViewerVideoTapAction.RequestDownload
        }
    }

    fun closeAction(): ImageViewerVideoCloseAction = ImageViewerVideoCloseAction.ExitViewer
}
