package io.trtc.tuikit.chat.uikit.components.messageinput.utils

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever

/** The first frame of a local video and its length. */
object VideoFrameExtractor {
    class VideoFrameInfo(val bitmap: Bitmap, val durationMs: Long)

    /** Null when the file has no readable frame. */
    fun extractVideoFrameInfo(path: String): VideoFrameInfo? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            val bitmap = retriever.getFrameAtTime(0) ?: return null
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            VideoFrameInfo(bitmap, duration)
        } catch (e: RuntimeException) {
            null
        } finally {
            runCatching { retriever.release() }
        }
    }
}
