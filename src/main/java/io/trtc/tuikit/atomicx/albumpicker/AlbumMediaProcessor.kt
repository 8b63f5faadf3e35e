/*
 * Processes a batch of picked media one item at a time on an IO coroutine and reports each step
 * through AlbumPickerListener. Each item's content URI is first copied into album_picker under the
 * app cache directory. A video is then re-encoded by VideoTranscoder unless the quality is
 * ORIGINAL, and the copy is kept if re-encoding fails or gives an empty file. A result is accepted
 * only if its size is between 1 byte and maxFileSize MB, and then its path goes into mediaPath.
 * Results are posted to the main thread, while transcode progress is passed on from the
 * transcoder's callback.
 */
package io.trtc.tuikit.atomicx.albumpicker

import album.transcode.TranscodeConfig
import album.transcode.TranscodeProgressListener
import album.transcode.TranscodeRequest
import album.transcode.TranscodeResult
import album.transcode.VideoTranscoder
import android.content.Context
import android.os.Handler
import android.os.Looper
import io.trtc.tuikit.albumpickercore.api.CompressQuality
import java.io.File
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Turns picked media into local files one after another: images are copied; videos are
 * re-encoded (STANDARD) or copied (ORIGINAL), falling back to the copy when re-encoding fails. A
 * result larger than the limit counts as an error. Listener calls arrive on the main thread.
 */
class AlbumMediaProcessor(
    context: Context,
    private val config: AlbumPickerConfig,
    private val listener: AlbumPickerListener,
) {
    private val appContext = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    /**
     * Each process call launches its own coroutine in this scope, so two batches can run at the
     * same time.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun process(medias: List<AlbumMedia>) {
        scope.launch {
            for (media in medias) {
                // An exception in processOne marks that item as failed instead of ending the
                // batch.
                val file = runCatching { processOne(media) }.getOrNull()
                // With maxFileSize 100, sizes from 1 to 104857600 bytes pass; an empty file fails.
                val ok = file != null && file.length() in 1..config.maxFileSize.toLong() * 1024 * 1024
                if (ok) media.mediaPath = file!!.absolutePath
                // Progress 1 closes every item, with the error flag set on failure; a failed item
                // keeps its previous mediaPath.
                post { listener.onMediaProcessing(media, 1f, !ok) }
            }
            post { listener.onMediaProcessed() }
        }
    }

    private suspend fun processOne(media: AlbumMedia): File? {
        val uri = media.uri ?: return null
        val dir = File(appContext.cacheDir, "album_picker").apply { mkdirs() }
        val ext = if (media.mediaType == AlbumMediaType.VIDEO) "mp4" else guessImageExtension(media)
        // The file is named after the media id, so picking the same item again overwrites its
        // earlier copy.
        val copy = File(dir, "${media.id}.$ext")
        // If the resolver returns no stream, the item fails.
        appContext.contentResolver.openInputStream(uri)?.use { input ->
            copy.outputStream().use { input.copyTo(it) }
        } ?: return null
        if (media.mediaType != AlbumMediaType.VIDEO || config.compressionQuality == CompressQuality.ORIGINAL) {
            return copy
        }
        // Progress 0 marks the start of re-encoding.
        post { listener.onMediaProcessing(media, 0f, false) }
        val output = File(dir, "${media.id}_t.mp4")
        // The transcoder starts on the main thread. The continuation travels in TranscodeRequest,
        // and the coroutine stays suspended until that continuation is resumed with the result.
        val result: TranscodeResult = withContext(Dispatchers.Main) {
            suspendCoroutine { continuation ->
                val progress = TranscodeProgressListener { _, value ->
                    listener.onMediaProcessing(media, value.coerceAtMost(0.99f), false)
                }
                VideoTranscoder(appContext).startTranscode(
                    uri, output, TranscodeConfig(), TranscodeRequest(media, progress, continuation),
                )
            }
        }
        // Falls back to the plain copy, so a failed re-encode still yields the uncompressed video.
        return if (result.success && result.file.length() > 0) result.file else copy
    }

    private fun guessImageExtension(media: AlbumMedia): String {
        // A missing or unrecognised MIME type falls back to jpg.
        val type = media.uri?.let { appContext.contentResolver.getType(it) }.orEmpty()
        return when {
            type.endsWith("gif") -> "gif"
            type.endsWith("png") -> "png"
            else -> "jpg"
        }
    }

    private fun post(block: () -> Unit) {
        main.post(block)
    }
}
