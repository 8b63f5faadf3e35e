package codec

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer

/**
 * Copies the selected audio track's encoded samples unchanged into the output.
 */
class AudioTrackTranscoder(
    private val extractor: MediaExtractor,
    private val buffer: SampleBuffer
) {
    private lateinit var format: MediaFormat
    private lateinit var readBuffer: ByteBuffer
    private lateinit var handler: Handler
    private var listener: TrackListener? = null
    private var released = false
    private val info = MediaCodec.BufferInfo()

    /** Must run on the transcode thread: the work is later posted to its looper. */
    fun prepare() {
        format = extractor.getTrackFormat(extractor.sampleTrackIndex)
        val maxSize = if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
        } else {
            DEFAULT_SAMPLE_SIZE
        }
        readBuffer = ByteBuffer.allocate(maxSize)
        handler = Handler(Looper.myLooper()!!)
    }

    /** Attaching the listener reports the format and starts the work. */
    fun setListener(listener: TrackListener) {
        this.listener = listener
        listener.onFormat(format)
        handler.post(step)
    }

    private val step = object : Runnable {
        override fun run() {
            if (released) return
            try {
                // A batch of samples at a time, so the video track gets the thread in between.
                repeat(SAMPLES_PER_STEP) {
                    val size = extractor.readSampleData(readBuffer, 0)
                    if (size < 0) {
                        listener?.onDone()
                        return
                    }
                    val sync = extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
                    info.set(0, size, extractor.sampleTime, if (sync) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                    buffer.put(SampleBuffer.TRACK_AUDIO, readBuffer, info)
                    extractor.advance()
                    listener?.onSample()
                }
                handler.post(this)
            } catch (e: RuntimeException) {
                listener?.onError(e)
            }
        }
    }

    fun release() {
        released = true
        extractor.release()
    }

    private companion object {
        const val DEFAULT_SAMPLE_SIZE = 256 * 1024
        const val SAMPLES_PER_STEP = 32
    }
}
