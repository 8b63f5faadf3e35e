package io.trtc.tuikit.chat.uikit.components.aiassistant.audio

import android.os.Handler
import android.os.HandlerThread
import io.trtc.tuikit.chat.uikit.components.aiassistant.AIConstants

/**
 * Owns a single dedicated decode thread. Each decode request carries a generation snapshot:
 * [invalidate] bumps the generation and resets the codec so late in-flight packets are discarded.
 * Every sample batch is checked and enqueued under [enqueueLock] so it cannot race with that bump.
 *
 * Decoded PCM is fed to [playback] as decoding proceeds. The per-batch [onChunkDecoded] callback
 * reports the generation, the batch's decoded audio duration in milliseconds, and whether the
 * batch was the message's finished one; it also fires for a finished batch that decoded no PCM.
 */
class TtsDecodeWorker(
    private val playback: AudioPlaybackEngine,
    private val onChunkDecoded: (generation: Int, decodedMs: Long, isFinished: Boolean) -> Unit
) {
    /**
     * Started at construction. All decoder access happens on this thread.
     */
    private val thread = HandlerThread("ai-tts-decode").apply { start() }
    private val handler = Handler(thread.looper)
    private val enqueueLock = Any()
    /**
     * Written only under enqueueLock. It is volatile because decode() snapshots it on the caller's
     * thread.
     */
    @Volatile
    var generation: Int = 0
        private set

    private var decoder: SystemOpusDecoder? = null

    fun beginStream() {
        // Posted, so it runs in order with decode tasks queued before and after it.
        handler.post {
            // Start each stream from a fresh codec state.
            if (decoder != null) {
                decoder?.reset()
            } else {
                ensureDecoder()
            }
        }
    }

    /**
     * Decodes [packets] in order on the decode thread and feeds the PCM into [playback].
     * [isFinished] marks the message's last chunk and marks end of stream on [playback].
     */
    fun decode(packets: List<ByteArray>, isFinished: Boolean) {
        val requestGeneration = generation
        handler.post {
            // Drops requests that were invalidated before they ran, without calling
            // onChunkDecoded.
            if (requestGeneration != generation) return@post
            var decodedMs = 0L
            packets.forEach { packet ->
                val activeDecoder = ensureDecoder() ?: return@forEach
                val pcm = activeDecoder.decode(packet) ?: return@forEach
                synchronized(enqueueLock) {
                    // This is checked again under the lock, so an invalidate() after decoding
                    // still drops the PCM. Returning here also skips the callback.
                    if (requestGeneration != generation) return@post
                    playback.enqueue(pcm)
                }
                // Assumes 16 kHz mono output: 320 samples = 20 ms.
                decodedMs += pcm.size * 1000L / AIConstants.SAMPLE_RATE
            }
            if (isFinished) {
                synchronized(enqueueLock) {
                    if (requestGeneration != generation) return@post
                    playback.markEndOfStream()
                }
            }
            onChunkDecoded(requestGeneration, decodedMs, isFinished)
        }
    }

    /** Discards pending decode requests and resets the codec. */
    fun invalidate() {
        synchronized(enqueueLock) {
            generation += 1
        }
        // Runs on the decode thread after tasks already queued. Those tasks see the new generation
        // and exit.
        handler.post { decoder?.reset() }
    }

    fun release() {
        synchronized(enqueueLock) {
            generation += 1
        }
        handler.post {
            decoder?.release()
            decoder = null
        }
        // quitSafely still runs the release task posted above. Anything posted later is never run.
        thread.quitSafely()
    }

    /**
     * Only called on the decode thread, so no lock is needed.
     */
    private fun ensureDecoder(): SystemOpusDecoder? {
        if (decoder == null) {
            decoder = SystemOpusDecoder.create()
        }
        return decoder
    }
}
