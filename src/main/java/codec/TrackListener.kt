package codec

import android.media.MediaFormat

/**
 * Reports of a track transcoder, all on the transcode thread.
 */
interface TrackListener {
    /** The output format is known; the muxer needs it before it can start. */
    fun onFormat(format: MediaFormat)

    /** A new encoded sample was put into the shared SampleBuffer. */
    fun onSample()

    /** The source has been processed up to this presentation time. */
    fun onProgress(presentationTimeUs: Long) {}

    /** The last sample of the track is in the SampleBuffer. */
    fun onDone()

    fun onError(error: Throwable)
}
