/*
 * Picks the media index the viewer shows, either by clamping a start index or by finding the
 * previously shown item in a changed list.
 */
package io.trtc.tuikit.chat.uikit.components.imageviewer

object ImageViewerSessionState {
    fun coerceInitialIndex(initialIndex: Int, itemCount: Int): Int {
        // An empty list gives 0, so coerceInitialIndex(5, 0) returns 0, while
        // coerceInitialIndex(5, 3) returns 2.
        if (itemCount <= 0) return 0
        return initialIndex.coerceIn(0, itemCount - 1)
    }

    fun findBestIndex(
        mediaList: List<ImageElement>,
        previousItem: ImageElement?,
        previousIndex: Int,
    ): Int {
        if (mediaList.isEmpty()) return 0
        if (previousItem != null) {
            val previousKey = ImageViewerMediaIdentity.keyFor(previousItem)
            // A null key skips the key search and falls back to sameMedia.
            if (previousKey != null) {
                val previousKeyIndex = mediaList.indexOfFirst { media ->
                    ImageViewerMediaIdentity.keyFor(media) == previousKey
                }
                if (previousKeyIndex >= 0) return previousKeyIndex
            }
            val previousMediaIndex = mediaList.indexOfFirst { media ->
                ImageViewerMediaIdentity.sameMedia(media, previousItem)
            }
            if (previousMediaIndex >= 0) return previousMediaIndex
        }
        // With no match, an old index of 7 in a 3-item list becomes 2.
        return previousIndex.coerceIn(0, mediaList.lastIndex)
    }
}
