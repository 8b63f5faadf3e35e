/*
 * Wraps an Android MediaCodec Opus encoder that turns 16 kHz mono PCM16 frames into Opus packets
 * handed to a callback. Callers get an instance from create() or start(), both gated by a support
 * probe whose result is cached for the whole process. After that they call encode once per 20 ms
 * frame, reset to flush between sessions, and release when finished. Each encode queues at most
 * one frame with a rising timestamp, then drains every ready output packet on the same thread.
 * After release the codec is null, so encode does nothing until start succeeds again.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.asr

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import java.nio.ByteOrder

internal class SystemOpusEncoder {
    private var codec: MediaCodec? = null
    private var presentationTimeUs: Long = 0

    fun start(): Boolean {
        // A repeated call returns true without reconfiguring the codec that is already running.
        if (codec != null) return true
        if (!isSupported()) return false
        // Declared outside the try so the catch can release a codec that was created but then
        // failed to configure or start.
        var created: MediaCodec? = null
        return try {
            val encoder = MediaCodec.createEncoderByType(OPUS_MIME_TYPE).also { created = it }
            val format = MediaFormat.createAudioFormat(
                OPUS_MIME_TYPE,
                RealtimeAsrSpec.SAMPLE_RATE,
                RealtimeAsrSpec.CHANNEL_COUNT,
            ).apply {
                setInteger(MediaFormat.KEY_BIT_RATE, OPUS_BIT_RATE)
                setInteger(
                    MediaFormat.KEY_PCM_ENCODING,
                    AudioFormat.ENCODING_PCM_16BIT,
                )
            }
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder.start()
            // Stored only after start succeeds, so any failure leaves codec null and encode a
            // no-op.
            codec = encoder
            true
        } catch (err: Exception) {
            Log.w(TAG, "configure opus encoder failed", err)
            created?.runCatching { release() }
            false
        }
    }

    /** Encodes one 20 ms frame and emits any ready packet. */
    fun encode(pcm: ShortArray, offset: Int = 0, onPacket: (ByteArray) -> Unit) {
        val encoder = codec ?: return
        // Needs a full 320-sample frame starting at offset; a shorter tail is dropped silently,
        // not padded.
        if (offset < 0 || pcm.size - offset < RealtimeAsrSpec.FRAME_SAMPLES) return

        // Waits up to 10 ms for an input buffer; if none is free the frame is lost, but ready
        // output is still drained below.
        val inputIndex = encoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_US)
        if (inputIndex >= 0) {
            val input = encoder.getInputBuffer(inputIndex)
            if (input != null) {
                input.clear()
                // The short view created next takes this byte order, so samples are written in
                // native byte order.
                input.order(ByteOrder.nativeOrder())
                input.asShortBuffer().put(pcm, offset, RealtimeAsrSpec.FRAME_SAMPLES)
                // Writing through the short view does not move this buffer's position, so the
                // window is set here to exactly FRAME_BYTES (640).
                input.position(0)
                input.limit(RealtimeAsrSpec.FRAME_BYTES)
                encoder.queueInputBuffer(
                    inputIndex,
                    0,
                    RealtimeAsrSpec.FRAME_BYTES,
                    presentationTimeUs,
                    0,
                )
                // Advances 20,000 µs per queued frame, so the third frame is stamped 40,000;
                // frames dropped above do not advance it.
                presentationTimeUs += FRAME_DURATION_US
            }
        }
        drainOutput(encoder, onPacket)
    }

    fun reset() {
        // Flush discards pending buffers but keeps the codec configured; timestamps restart at
        // zero.
        codec?.runCatching { flush() }
        presentationTimeUs = 0
    }

    fun release() {
        codec?.apply {
            // Each call is wrapped on its own, so a failing stop still lets release run.
            runCatching { stop() }
            runCatching { release() }
        }
        codec = null
        presentationTimeUs = 0
    }

    private fun drainOutput(encoder: MediaCodec, onPacket: (ByteArray) -> Unit) {
        val info = MediaCodec.BufferInfo()
        while (true) {
            val outputIndex = encoder.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US)
            // Ends the drain once nothing is ready within 10 ms, so each encode call can block
            // that long here.
            if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) break
            // Other negative codes, such as an output format change, carry no buffer, so polling
            // simply continues.
            if (outputIndex < 0) continue
            val output = encoder.getOutputBuffer(outputIndex)
            // Codec-config buffers hold setup data rather than audio, so they are returned without
            // reaching onPacket.
            val isConfig = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
            if (output != null && info.size > 0 && !isConfig) {
                val packet = ByteArray(info.size)
                output.position(info.offset)
                output.limit(info.offset + info.size)
                output.get(packet)
                onPacket(packet)
            }
            // Every dequeued buffer is handed back, skipped ones too, so the codec keeps output
            // buffers to fill.
            encoder.releaseOutputBuffer(outputIndex, false)
        }
    }

    companion object {
        private const val TAG = "SystemOpusEncoder"
        private const val OPUS_MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_OPUS
        private const val OPUS_BIT_RATE = 24_000
        private const val DEQUEUE_TIMEOUT_US = 10_000L
        private const val FRAME_DURATION_US =
            RealtimeAsrSpec.FRAME_DURATION_MS.toLong() * 1_000L

        /**
         * Shared by all instances and filled on the first isSupported call; null means not yet
         * probed.
         */
        private var cachedSupported: Boolean? = null

        fun isSupported(): Boolean {
            cachedSupported?.let { return it }
            // Needs API level Q or later plus an encoder that lists the Opus MIME type; an
            // exception while querying counts as unsupported.
            val supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && runCatching {
                val codecs = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                codecs.any { info ->
                    info.isEncoder && info.supportedTypes.any {
                        it.equals(OPUS_MIME_TYPE, ignoreCase = true)
                    }
                }
            }.getOrDefault(false)
            cachedSupported = supported
            return supported
        }

        /**
         * Returns null when start fails, so the caller gets either a running encoder or nothing.
         */
        fun create(): SystemOpusEncoder? = SystemOpusEncoder().takeIf { it.start() }
    }
}
