/*
 * Decodes Opus packets one at a time through a system MediaCodec and returns the PCM resampled to
 * 16 kHz mono. create() builds an instance and starts its codec, and returns null when the
 * platform has no Opus decoder or configuration throws. decode() queues one packet, drains every
 * output buffer that is ready, and resamples at the most recently reported output rate. reset()
 * replaces the codec with a fresh one, while release() leaves decode() returning null until
 * reset() starts a codec again.
 */
package io.trtc.tuikit.chat.uikit.components.aiassistant.audio

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder

private const val TAG: String = "SystemOpusDecoder"

/**
 * Platform Opus decoder backed by the Android system MediaCodec, producing 16 kHz mono PCM.
 * The codec is configured with an explicit OpusHead identification header and a fixed 80 ms
 * seek pre-roll.
 */
class SystemOpusDecoder {

    // Null until start() succeeds, and again after release().
    private var codec: MediaCodec? = null
    /**
     * Updated on INFO_OUTPUT_FORMAT_CHANGED and used for resampling, so a codec that reports 48
     * kHz output is decimated by 3.
     */
    private var outputSampleRate = SAMPLE_RATE
    /**
     * Advances by a fixed 20 ms for each queued packet, whatever the packet's real duration, and
     * is reset to zero by release().
     */
    private var presentationTimeUs = 0L

    /**
     * Decodes one Opus packet and resamples the result to 16 kHz mono for [AudioPlaybackEngine].
     * Returns null when there is no codec, the packet is empty, or no PCM came out.
     */
    fun decode(packet: ByteArray): ShortArray? {
        val activeCodec = codec ?: return null
        if (packet.isEmpty()) return null
        // Waits up to 10 ms for an input slot; if none is free, the packet is dropped and the
        // timestamp is not advanced.
        val inputIndex = activeCodec.dequeueInputBuffer(INPUT_TIMEOUT_US)
        if (inputIndex < 0) return null
        val inputBuffer = activeCodec.getInputBuffer(inputIndex) ?: return null
        inputBuffer.clear()
        inputBuffer.put(packet)
        activeCodec.queueInputBuffer(inputIndex, 0, packet.size, presentationTimeUs, 0)
        presentationTimeUs += FRAME_DURATION_US

        val bufferInfo = MediaCodec.BufferInfo()
        var decoded: ShortArray? = null
        // The first dequeue waits up to 30 ms for this packet's output. After one buffer arrives,
        // the timeout drops to zero, so the loop only collects buffers that are already ready and
        // exits on INFO_TRY_AGAIN_LATER.
        var timeoutUs = OUTPUT_TIMEOUT_US
        while (true) {
            val outputIndex = activeCodec.dequeueOutputBuffer(bufferInfo, timeoutUs)
            if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) break
            // Other negative codes match no branch, so the loop simply dequeues again.
            when {
                outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ->
                    outputSampleRate = activeCodec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                outputIndex >= 0 -> {
                    val outputBuffer = activeCodec.getOutputBuffer(outputIndex)
                    // Output is 16-bit PCM as configured, so a 20 ms mono frame at 48 kHz is 1920
                    // bytes, which gives 960 shorts.
                    if (outputBuffer != null && bufferInfo.size > 0) {
                        outputBuffer.position(bufferInfo.offset)
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                        outputBuffer.order(ByteOrder.nativeOrder())
                        val pcm = ShortArray(bufferInfo.size / 2)
                        outputBuffer.asShortBuffer().get(pcm)
                        // Several output buffers from one packet are concatenated in order.
                        decoded = (decoded ?: ShortArray(0)) + pcm
                    }
                    // Each dequeued buffer is handed back, even an empty one, so the codec can
                    // keep reusing its output slots.
                    activeCodec.releaseOutputBuffer(outputIndex, false)
                    timeoutUs = 0L
                }
            }
        }
        return decoded?.let { resampleTo16k(it, outputSampleRate) }
    }

    /**
     * If start() fails here, codec stays null and later decode() calls return null.
     */
    fun reset() {
        release()
        start()
    }

    fun release() {
        // stop() and release() are guarded separately, so a throwing stop() still lets release()
        // run.
        codec?.run {
            runCatching { stop() }
            runCatching { release() }
        }
        codec = null
        outputSampleRate = SAMPLE_RATE
        presentationTimeUs = 0L
    }

    private fun start(): Boolean {
        // Calling start() again while a codec exists changes nothing.
        if (codec != null) return true
        if (!isSupported()) return false
        var created: MediaCodec? = null
        return try {
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, SAMPLE_RATE, CHANNEL_COUNT).apply {
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAX_PACKET_BYTES)
                setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                // Opus requires CSD-0 (identification header) plus codec delay (CSD-1)
                // and seek pre-roll (CSD-2).
                setByteBuffer("csd-0", opusIdentificationHeader())
                setByteBuffer("csd-1", nanosecondsCsd(CODEC_DELAY_NS))
                setByteBuffer("csd-2", nanosecondsCsd(SEEK_PRE_ROLL_NS))
            }
            // The new codec is held in created so that the catch block can release it if
            // configure() or start() throws.
            val newCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS).also { created = it }
            newCodec.configure(format, null, null, 0)
            newCodec.start()
            codec = newCodec
            true
        } catch (error: Exception) {
            Log.w("SystemOpusDecoder", "configure opus decoder failed", error)
            created?.runCatching { release() }
            false
        }
    }

    companion object {
        private const val SAMPLE_RATE = 16_000
        private const val CHANNEL_COUNT = 1
        private const val MAX_PACKET_BYTES = 4_000
        const val MAX_FRAME_SAMPLES = 1_920
        private const val INPUT_TIMEOUT_US = 10_000L
        private const val OUTPUT_TIMEOUT_US = 30_000L
        // Presentation time advanced per queued packet.
        private const val FRAME_DURATION_US = 20_000L
        private const val CODEC_DELAY_NS = 0L
        private const val SEEK_PRE_ROLL_NS = 80_000_000L // 80 ms

        private var cachedSupported: Boolean? = null

        fun isSupported(): Boolean {
            cachedSupported?.let { return it }
            // Requires API 29 and a registered non-encoder codec for the Opus MIME type. An
            // exception while listing codecs counts as unsupported, and the answer is cached after
            // the first call.
            val supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                runCatching {
                    MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info ->
                        !info.isEncoder &&
                            info.supportedTypes.any { type ->
                                type.equals(MediaFormat.MIMETYPE_AUDIO_OPUS, ignoreCase = true)
                            }
                    }
                }.getOrDefault(false)
            cachedSupported = supported
            return supported
        }

        fun create(): SystemOpusDecoder? {
            val decoder = SystemOpusDecoder()
            return decoder.takeIf { decoder.start() }
        }

        /**
         * Bytes: the 8-byte magic, version, channel count, a 2-byte pre-skip of 0, a 4-byte sample
         * rate, a 2-byte gain of 0 and a mapping family of 0, which totals 19 bytes.
         */
        private fun opusIdentificationHeader(): ByteBuffer {
            // 19-byte OpusHead per RFC 7845. All multi-byte integer fields are little-endian.
            val buffer = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)
            buffer.put("OpusHead".toByteArray(Charsets.US_ASCII))
            buffer.put(1) // version
            buffer.put(CHANNEL_COUNT.toByte())
            buffer.putShort(0) // pre-skip
            buffer.putInt(SAMPLE_RATE) // input sample rate (informational only).
            buffer.putShort(0) // output gain
            buffer.put(0) // channel mapping family 0 == mono / stereo RTP mapping.
            buffer.flip()
            return buffer
        }

        /**
         * Writes one 8-byte native-order long, then flips the buffer so the codec reads it from
         * position 0.
         */
        private fun nanosecondsCsd(ns: Long): ByteBuffer =
            ByteBuffer.allocate(8)
                .order(ByteOrder.nativeOrder())
                .putLong(ns)
                .apply { flip() }

        /**
         * Resamples 16-bit mono PCM to 16 kHz. Integer-ratio downsampling (48 kHz to 16 kHz,
         * the common Opus case) uses averaging decimation that low-passes before picking
         * samples; other ratios fall back to linear interpolation.
         */
        internal fun resampleTo16k(pcm: ShortArray, srcRate: Int): ShortArray {
            // A non-positive rate returns the input unchanged.
            if (srcRate == SAMPLE_RATE || srcRate <= 0) return pcm
            if (pcm.isEmpty()) return pcm
            // For example, 48000 Hz gives a ratio of 3: 960 samples become 320, each the mean of
            // three consecutive samples. Trailing samples beyond a multiple of the ratio are
            // dropped.
            if (srcRate % SAMPLE_RATE == 0) {
                val decimationRatio = srcRate / SAMPLE_RATE
                val outCount = pcm.size / decimationRatio
                // Fewer samples than the ratio yields zero outputs, so the input is returned as
                // is.
                if (outCount <= 0) return pcm
                var sampleIndex = 0
                return ShortArray(outCount) {
                    var sum = 0
                    for (offset in 0 until decimationRatio) {
                        sum += pcm[sampleIndex++]
                    }
                    (sum / decimationRatio).toShort()
                }
            }
            // For example, 441 samples at 22050 Hz give 320 outputs with a ratio of 1.378125.
            // Output 1 reads srcPos 1.378, which blends sample 1 and sample 2 with a weight of
            // 0.378 on sample 2.
            val outCount = (pcm.size.toLong() * SAMPLE_RATE / srcRate).toInt()
            if (outCount <= 0) return pcm
            val ratio = srcRate.toDouble() / SAMPLE_RATE
            return ShortArray(outCount) { index ->
                val srcPos = index * ratio
                val base = srcPos.toInt().coerceIn(0, pcm.lastIndex)
                val next = (base + 1).coerceAtMost(pcm.lastIndex)
                val frac = srcPos - base
                (pcm[base] * (1 - frac) + pcm[next] * frac).toInt().toShort()
            }
        }
    }
}
