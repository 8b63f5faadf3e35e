/*
 * Refreshes a selected page only when its item type equals 1, the video type.
 */
package io.trtc.tuikit.chat.uikit.components.imageviewer

object ImageViewerVideoPageRefreshPolicy {
    const val MEDIA_TYPE_VIDEO = 1

    fun shouldRefreshOnPageSelected(itemType: Int): Boolean = itemType == MEDIA_TYPE_VIDEO
}
