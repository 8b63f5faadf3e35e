/*
 * Releases a holder only if its position is valid and not current.
 */
package io.trtc.tuikit.chat.uikit.components.imageviewer

object ImageViewerVideoPageReleasePolicy {
    fun shouldRelease(holderPosition: Int, currentPosition: Int): Boolean {
        return holderPosition >= 0 && holderPosition != currentPosition
    }
}
