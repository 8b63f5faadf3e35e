package album.transcode

import java.io.File
import kotlin.coroutines.Continuation

/**
 * One video to transcode: the picked media it belongs to, who hears its progress, and the
 * coroutine waiting for the result.
 */
class TranscodeRequest(
    val media: Any,
    val processListener: TranscodeProgressListener?,
    val continuation: Continuation<TranscodeResult>
)

fun interface TranscodeProgressListener {
    /** Progress runs from 0 to 1 and is reported on the main thread. */
    fun onProgress(media: Any, progress: Float)
}

data class TranscodeResult(val file: File, val success: Boolean, val msg: String?)

/**
 * Output video settings. The picture keeps its size; the bit rate sets the file size.
 */
data class TranscodeConfig(
    val videoBitrate: Int = 2_000_000,
    val frameRate: Int = 30,
    val keyFrameIntervalSeconds: Int = 1
)
