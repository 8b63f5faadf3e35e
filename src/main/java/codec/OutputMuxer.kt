package codec

import android.media.MediaFormat
import android.media.MediaMuxer
import java.nio.ByteBuffer

/**
 * Writes the tracks into an MP4 file. It starts once every expected track format is known and
 * stops when every track is done.
 */
class OutputMuxer(path: String) {
    interface Callback {
        fun onFinished()
        fun onError(error: Throwable)
    }

    private val muxer = MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    private val trackIndex = intArrayOf(-1, -1)
    private val doneTracks = mutableSetOf<Int>()
    private var callback: Callback? = null
    private var expectedTracks = 1
    private var started = false
    private var stopped = false

    fun start(callback: Callback, hasAudio: Boolean) {
        this.callback = callback
        expectedTracks = if (hasAudio) 2 else 1
    }

    fun addTrack(track: Int, format: MediaFormat) {
        if (trackIndex[track] >= 0) return
        if (format.containsKey(MediaFormat.KEY_ROTATION)) {
            muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION))
        }
        trackIndex[track] = muxer.addTrack(format)
        if (trackIndex.count { it >= 0 } == expectedTracks) {
            muxer.start()
            started = true
        }
    }

    /** Writes every waiting sample once the muxer has started; before that they stay buffered. */
    fun drain(buffer: SampleBuffer) {
        if (!started || stopped) return
        try {
            while (true) {
                val sample = buffer.poll() ?: break
                muxer.writeSampleData(trackIndex[sample.track], ByteBuffer.wrap(sample.data), sample.info)
            }
        } catch (e: RuntimeException) {
            callback?.onError(e)
        }
    }

    fun trackDone(track: Int, buffer: SampleBuffer) {
        doneTracks.add(track)
        drain(buffer)
        if (!started || stopped || doneTracks.size < expectedTracks) return
        try {
            muxer.stop()
            stopped = true
            callback?.onFinished()
        } catch (e: RuntimeException) {
            stopped = true
            callback?.onError(e)
        }
    }

    fun release() {
        if (started && !stopped) {
            stopped = true
            runCatching { muxer.stop() }
        }
        muxer.release()
    }
}
