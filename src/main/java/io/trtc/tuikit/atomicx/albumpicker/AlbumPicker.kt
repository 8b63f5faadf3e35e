package io.trtc.tuikit.atomicx.albumpicker

import android.net.Uri
import io.trtc.tuikit.albumpickercore.api.CompressQuality

enum class AlbumMediaType { IMAGE, VIDEO }

/** Which media the picker offers. */
enum class AlbumPickerMediaFilter { ALL, IMAGE, VIDEO }

/** Layout of the picker screen. */
enum class AlbumPickerStyle { LIKE_WECHAT, GRID }

/**
 * One picked item. mediaPath is the processed file once processing has finished; duration is in
 * milliseconds (videos).
 */
data class AlbumMedia(
    val id: ULong,
    val mediaType: AlbumMediaType,
    val uri: Uri? = null,
    var mediaPath: String? = null,
    var videoThumbnailPath: String? = null,
    val duration: Long = 0,
    /** Size of the original in bytes, checked against maxFileSize when picking. */
    val size: Long = 0,
)

/** maxVideoDuration in seconds, maxFileSize in MB. */
data class AlbumPickerConfig(
    val type: AlbumPickerMediaFilter = AlbumPickerMediaFilter.ALL,
    val maxCount: Int = 9,
    val style: AlbumPickerStyle = AlbumPickerStyle.LIKE_WECHAT,
    val compressionQuality: CompressQuality = CompressQuality.STANDARD,
    val maxVideoDuration: Int = 600,
    val maxFileSize: Int = 100,
)

data class AlbumPickerTheme(val themeColor: Int)

/**
 * Events of one picker session: the confirmed pick (with the optional caption), each item's
 * processing progress (0..1, or an error), the end of processing, or a cancel.
 */
interface AlbumPickerListener {
    fun onPickConfirm(pickedAlbumMedias: List<AlbumMedia>, textMessage: String?)

    fun onMediaProcessing(albumMedia: AlbumMedia, progress: Float, error: Boolean)

    fun onMediaProcessed()

    fun onCancel()
}
