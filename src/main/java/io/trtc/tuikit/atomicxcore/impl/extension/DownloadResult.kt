/*
 * Holds either the downloaded bytes on success or an image load error.
 */
package io.trtc.tuikit.atomicxcore.impl.extension

internal sealed class DownloadResult {
    data class Success(val data: ByteArray) : DownloadResult()

    data class Failure(val error: ImageLoadError) : DownloadResult()
}
