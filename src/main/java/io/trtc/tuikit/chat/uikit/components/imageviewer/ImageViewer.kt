package io.trtc.tuikit.chat.uikit.components.imageviewer

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.MediaStore
import io.trtc.tuikit.chat.uikit.components.imageviewer.ui.ImageViewerActivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.io.File
import java.util.concurrent.atomic.AtomicLong

/** One page of the viewer: an image (type 0) or a video (type 1); [data] is what Glide or the player loads. */
data class ImageElement(
    val key: String?,
    val type: Int,
    val data: Any?,
    val snapshot: Any? = null,
)

/** Tells which pages show the same media, so a refreshed list keeps the current page. */
object ImageViewerMediaIdentity {
    fun keyFor(element: ImageElement): String? = element.key?.takeIf { it.isNotEmpty() }

    fun sameMedia(a: ImageElement, b: ImageElement): Boolean =
        a.type == b.type && a.data != null && a.data == b.data
}

data class ImageViewerSafeAreaInsets(val left: Int, val top: Int, val right: Int, val bottom: Int)

/** Opens the full-screen viewer for a list of images and videos. */
object ImageViewer {
    const val EXTRA_SESSION_ID = "image_viewer_session_id"
    private val nextId = AtomicLong()
    private val sessions = mutableMapOf<Long, Session>()

    /**
     * The media shown by one open viewer. [requestVideo] fetches a video that has no local file and
     * answers with its path (or null).
     */
    class Session(
        media: List<ImageElement>,
        val initialIndex: Int,
        private val requestVideo: (ImageElement, (String?) -> Unit) -> Unit,
    ) {
        private val _mediaListFlow = MutableStateFlow(media)
        val mediaListFlow: StateFlow<List<ImageElement>> = _mediaListFlow

        fun downloadVideo(element: ImageElement, onDone: (Boolean) -> Unit) {
            requestVideo(element) { path ->
                if (path != null) {
                    _mediaListFlow.value = _mediaListFlow.value.map {
                        if (ImageViewerMediaIdentity.keyFor(it) == element.key) it.copy(data = path) else it
                    }
                }
                onDone(path != null)
            }
        }
    }

    fun open(
        context: Context,
        media: List<ImageElement>,
        initialIndex: Int,
        requestVideo: (ImageElement, (String?) -> Unit) -> Unit,
    ) {
        if (media.isEmpty()) return
        val id = nextId.incrementAndGet()
        sessions[id] = Session(media, ImageViewerSessionState.coerceInitialIndex(initialIndex, media.size), requestVideo)
        context.startActivity(
            Intent(context, ImageViewerActivity::class.java)
                .putExtra(EXTRA_SESSION_ID, id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    internal fun session(id: Long): Session? = sessions[id]

    internal fun close(id: Long) {
        sessions.remove(id)
    }
}

/** Copies a shown image or video into the device's gallery. */
object ImageViewerGallerySaver {
    /** A local file to save. */
    data class MediaSource(val path: String)

    fun saveImageToGallery(context: Context, source: MediaSource): Boolean =
        save(context, source, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")

    fun saveVideoToGallery(context: Context, source: MediaSource): Boolean =
        save(context, source, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*")

    private fun save(context: Context, source: MediaSource, collection: android.net.Uri, mime: String): Boolean {
        val file = File(source.path)
        if (!file.isFile) return false
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            if (Build.VERSION.SDK_INT >= 29) put(MediaStore.MediaColumns.IS_PENDING, 0)
        }
        return runCatching {
            val uri = context.contentResolver.insert(collection, values) ?: return false
            val copied = runCatching {
                context.contentResolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } } != null
            }.getOrDefault(false)
            if (!copied) context.contentResolver.delete(uri, null, null)
            copied
        }.getOrDefault(false)
    }
}
