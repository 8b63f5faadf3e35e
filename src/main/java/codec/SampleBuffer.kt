package codec

import android.media.MediaCodec
import java.nio.ByteBuffer

/**
 * Encoded samples of all tracks waiting for the muxer. Samples produced before the muxer knows
 * every track format stay here until it starts.
 */
class SampleBuffer {
    class Sample(val track: Int, val data: ByteArray, val info: MediaCodec.BufferInfo)

    private val queue = ArrayDeque<Sample>()

    fun put(track: Int, source: ByteBuffer, info: MediaCodec.BufferInfo) {
        val data = ByteArray(info.size)
        source.position(info.offset)
        source.get(data, 0, info.size)
        val copy = MediaCodec.BufferInfo()
        copy.set(0, info.size, info.presentationTimeUs, info.flags)
        synchronized(queue) { queue.addLast(Sample(track, data, copy)) }
    }

    fun poll(): Sample? = synchronized(queue) { queue.removeFirstOrNull() }

    companion object {
        const val TRACK_VIDEO = 0
        const val TRACK_AUDIO = 1
    }
}
