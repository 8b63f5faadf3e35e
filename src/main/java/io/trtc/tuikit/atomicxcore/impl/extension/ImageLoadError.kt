package io.trtc.tuikit.atomicxcore.impl.extension

/**
 * Failure modes for [ImageDownloader].
 */
sealed class ImageLoadError(message: String, cause: Throwable? = null) :
    Exception(message, cause) {

    /** The URL was not a valid http(s) URL. */
    object InvalidURL : ImageLoadError("Invalid URL")

    /** The network request failed (transport error, size limit or non-2xx HTTP status). */
    class NetworkError(val origin: Throwable) :
        ImageLoadError("Network error: ${origin.message}", origin)

    /** The request timed out after all retries were exhausted. */
    object Timeout : ImageLoadError("Request timeout")

    /** The response body could not be used as an image (e.g. it was empty). */
    object DecodeFailed : ImageLoadError("Image decode failed")

    /** The download was interrupted before it completed. */
    object Cancelled : ImageLoadError("Task cancelled")
}
