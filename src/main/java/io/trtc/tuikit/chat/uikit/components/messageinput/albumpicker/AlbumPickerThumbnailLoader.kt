/*
 * Produces a thumbnail image file for an album media item and reports its path, pixel width, pixel
 * height and a flag through a callback. When the item already has a file on disk (the video
 * thumbnail path for videos, the media path otherwise), the callback runs at once on the caller's
 * thread. Otherwise the work runs on an IO coroutine, and the callback runs on that background
 * thread. Videos yield a frame near their start, and images are decoded from their content URI
 * with downsampling. The bitmap is then saved as a JPEG in a cache subdirectory, and any failure
 * ends in a null path with zero sizes.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.albumpicker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import io.trtc.tuikit.atomicx.albumpicker.AlbumMedia
import io.trtc.tuikit.atomicx.albumpicker.AlbumMediaType
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AlbumPickerThumbnailLoader(private val context: Context) {

    /**
     * SupervisorJob keeps one failed load from cancelling the loads running beside it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun loadThumbnail(
        media: AlbumMedia,
        onUpdate: (String?, Int, Int, Boolean) -> Unit
    ) {
        val localPath = localThumbnailPath(media)
        if (localPath != null) {
            val imageSize = readImageSize(localPath)
            // Width and height fall back to 0 when the file's bounds cannot be decoded; the path
            // is still reported.
            onUpdate(localPath, imageSize?.first ?: 0, imageSize?.second ?: 0, true)
            return
        }

        scope.launch {
            when (media.mediaType) {
                AlbumMediaType.VIDEO -> loadVideoThumbnail(media, onUpdate)
                else -> loadImageThumbnail(media, onUpdate)
            }
        }
    }

    fun localThumbnailPath(media: AlbumMedia): String? {
        if (media.mediaType == AlbumMediaType.VIDEO) {
            return media.videoThumbnailPath?.takeIf { isReadableFile(it) }
        }
        return media.mediaPath?.takeIf { isReadableFile(it) }
    }

    private fun loadVideoThumbnail(
        media: AlbumMedia,
        onUpdate: (String?, Int, Int, Boolean) -> Unit
    ) {
        // A video file on disk is preferred, and the content URI is tried only when there is none.
        val path = media.mediaPath?.takeIf { isReadableFile(it) }
        val bitmap = if (path != null) {
            extractVideoFrame(path)
        } else {
            media.uri?.let { extractVideoFrame(it) }
        }
        // Each stage passes null forward, so any failure reaches the callback as a null path with
        // sizes 0, 0.
        val thumbnailPath = bitmap?.let { writeThumbnail(it, media.id) }
        val imageSize = thumbnailPath?.let { readImageSize(it) }
        onUpdate(thumbnailPath, imageSize?.first ?: 0, imageSize?.second ?: 0, true)
    }

    private fun loadImageThumbnail(
        media: AlbumMedia,
        onUpdate: (String?, Int, Int, Boolean) -> Unit
    ) {
        val uri = media.uri
        if (uri == null) {
            onUpdate(null, 0, 0, true)
            return
        }
        // The URI is opened twice because the bounds-only pass consumes the stream, and the second
        // pass decodes the pixels with the computed sample size.
        val bitmap = runCatching {
            val boundsOptions = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                BitmapFactory.decodeStream(inputStream, null, boundsOptions)
            }
            // Zero or negative bounds mean the stream was missing or not a decodable image, so no
            // full decode is attempted.
            if (boundsOptions.outWidth <= 0 || boundsOptions.outHeight <= 0) {
                return@runCatching null
            }
            val decodeOptions = BitmapFactory.Options().apply {
                inSampleSize = calculateSampleSize(
                    width = boundsOptions.outWidth,
                    height = boundsOptions.outHeight
                )
            }
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                BitmapFactory.decodeStream(inputStream, null, decodeOptions)
            }
        }.getOrNull()
        val thumbnailPath = bitmap?.let { writeThumbnail(it, media.id) }
        val imageSize = thumbnailPath?.let { readImageSize(it) }
        onUpdate(thumbnailPath, imageSize?.first ?: 0, imageSize?.second ?: 0, true)
    }

    private fun extractVideoFrame(videoPath: String): Bitmap? = runCatching {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(videoPath)
            // Time 0 with the default option gives a sync frame at or near the start of the video.
            retriever.getFrameAtTime(0)
        } finally {
            retriever.release()
        }
    }.getOrNull()

    private fun extractVideoFrame(uri: Uri): Bitmap? = runCatching {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            retriever.getFrameAtTime(0)
        } finally {
            retriever.release()
        }
    }.getOrNull()

    private fun writeThumbnail(bitmap: Bitmap, mediaID: ULong): String? = runCatching {
        val directory = File(context.cacheDir, THUMBNAIL_DIRECTORY_NAME)
        if (!directory.exists()) {
            directory.mkdirs()
        }
        // The name depends only on the media id, so loading the same item again overwrites the
        // earlier file.
        val file = File(directory, "$mediaID.jpg")
        file.outputStream().use { outputStream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, THUMBNAIL_COMPRESS_QUALITY, outputStream)
        }
        file.absolutePath
    }.getOrNull()

    private fun readImageSize(path: String): Pair<Int, Int>? = runCatching {
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(path, options)
        if (options.outWidth > 0 && options.outHeight > 0) {
            options.outWidth to options.outHeight
        } else {
            null
        }
    }.getOrNull()

    // Doubles the sample size while the longer side would still exceed THUMBNAIL_MAX_PIXEL.
    private fun calculateSampleSize(width: Int, height: Int): Int {
        var sample = 1
        val maxSide = max(width, height)
        // Integer division is used. For 4000x3000, maxSide is 4000: 4000/2=2000>720 gives 2,
        // 4000/4=1000>720 gives 4, and 4000/8=500 stops the loop, so the result is 4 and the
        // decode is about 1000x750. A longer side of 1440 or less keeps the sample at 1.
        while (maxSide / (sample * SAMPLE_SIZE_MULTIPLIER) > THUMBNAIL_MAX_PIXEL) {
            sample *= SAMPLE_SIZE_MULTIPLIER
        }
        return sample
    }

    private fun isReadableFile(path: String?): Boolean {
        // Only non-emptiness and existence are checked, not read access.
        return !path.isNullOrEmpty() && File(path).exists()
    }

    companion object {
        private const val THUMBNAIL_DIRECTORY_NAME = "album_picker_processing_thumbnail"
        /**
         * Bounds the longer side in calculateSampleSize; after sampling it can end up between this
         * value and twice it.
         */
        private const val THUMBNAIL_MAX_PIXEL = 720
        private const val THUMBNAIL_COMPRESS_QUALITY = 80
        private const val SAMPLE_SIZE_MULTIPLIER = 2
    }
}
