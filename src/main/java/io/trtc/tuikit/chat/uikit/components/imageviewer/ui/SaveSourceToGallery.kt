/*
 * Saves a media source to the gallery as video or image, chosen by the item's type, then reports
 * the result on the main thread.
 */
package io.trtc.tuikit.chat.uikit.components.imageviewer.ui

import io.trtc.tuikit.chat.uikit.components.imageviewer.ImageElement
import io.trtc.tuikit.chat.uikit.components.imageviewer.ImageViewerGallerySaver
import io.trtc.tuikit.chat.uikit.components.imageviewer.ImageViewerVideoPageRefreshPolicy

internal fun ImageViewerActivity.saveSourceToGallery(
    media: ImageElement,
    source: ImageViewerGallerySaver.MediaSource,
    requestKey: String,
) {
    // Any type other than 1 is saved as an image.
    val saved = if (media.type == ImageViewerVideoPageRefreshPolicy.MEDIA_TYPE_VIDEO) {
        ImageViewerGallerySaver.saveVideoToGallery(this, source)
    } else {
        ImageViewerGallerySaver.saveImageToGallery(this, source)
    }
    // The save runs on the calling thread, and finishSaveMedia gets the request key and result
    // through mainHandler.
    mainHandler.post { finishSaveMedia(requestKey, saved) }
}
