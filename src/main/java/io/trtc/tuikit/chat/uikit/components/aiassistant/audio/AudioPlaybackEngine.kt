/*
 * Streams PCM16 speech to an AudioTrack through one blocking queue: start builds and plays the
 * track and spawns a writer thread, producers put buffers into the queue, and the writer takes
 * them in order, writing each one and updating the level. Two empty-array sentinels, compared by
 * identity, travel through the same queue: end of stream calls onFinished and keeps the loop
 * going, stop ends the thread. flush drops what is pending but keeps playing, while stop tears
 * down both the thread and the track so a later start builds fresh ones.
 */
package io.trtc.tuikit.chat.uikit.components.aiassistant.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.sqrt

/**
 * Plays 16 kHz mono PCM16 through an AudioTrack on its own writer thread. [enqueue] and
 * [markEndOfStream] come from the decode thread; [onFinished] fires (on the writer thread) once
 * the end of stream was marked and everything queued before it has been written.
 */
class AudioPlaybackEngine(private val onFinished: () -> Unit) {

    /**
     * Unbounded, so put never blocks the decode thread; take in the writer blocks until a buffer
     * or sentinel arrives.
     */
    private val queue = LinkedBlockingQueue<ShortArray>()
    private var track: AudioTrack? = null
    private var writer: Thread? = null

    /**
     * Set by start and stop on the caller's thread and read by enqueue, markEndOfStream and the
     * writer loop on other threads.
     */
    @Volatile
    private var running = false

    /** Level of the last written buffer, 0..1. */
    @Volatile
    var currentLevel: Float = 0f
        private set

    /**
     * Returns true without building a second track when already running, and false when the track
     * could not be built or played; running then stays false, so enqueue ignores input.
     */
    fun start(): Boolean {
        if (running) return true
        return try {
            // The track buffer is the larger of the platform minimum and 16000 / 5 * 2 = 6400
            // bytes, which is 3200 samples or 200 ms of mono PCM16.
            val minBuffer = AudioTrack.getMinBufferSize(
                SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
            )
            val audioTrack = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build(),
                )
                .setBufferSizeInBytes(maxOf(minBuffer, SAMPLE_RATE / 5 * 2))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            audioTrack.play()
            track = audioTrack
            // Set before the thread starts so the loop's first check passes.
            running = true
            writer = Thread({ writeLoop(audioTrack) }, "ai-audio-playback").apply { start() }
            true
        } catch (e: Exception) {
            Log.e("AudioPlaybackEngine", "start failed: ${e.message}")
            track = null
            false
        }
    }

    fun enqueue(pcm: ShortArray) {
        // Empty buffers are skipped because levelOf divides by the buffer size.
        if (running && pcm.isNotEmpty()) queue.put(pcm)
    }

    fun markEndOfStream() {
        // Queued behind all earlier buffers, so onFinished fires only after each of them has been
        // written.
        if (running) queue.put(END_OF_STREAM)
    }

    /** Drops everything not yet written (barge-in). */
    fun flush() {
        // Clearing the queue drops buffers not yet taken; pause, flush and play then discard audio
        // already handed to the track and resume, so later enqueues play at once.
        queue.clear()
        currentLevel = 0f
        track?.let { runCatching { it.pause(); it.flush(); it.play() } }
    }

    fun stop() {
        // Cleared first so enqueue and markEndOfStream stop adding and the loop exits after its
        // current item.
        running = false
        queue.clear()
        // Clearing before the offer makes STOP the next item, which wakes a writer blocked in
        // take.
        queue.offer(STOP)
        // Waits up to 500 ms for the writer to return.
        writer?.join(500)
        // Removes STOP again if the writer never took it; left in place, it would end the writer
        // of a later start at once.
        queue.clear()
        writer = null
        // runCatching lets release still happen when stop throws.
        track?.let { runCatching { it.stop() }; it.release() }
        track = null
        currentLevel = 0f
    }

    private fun writeLoop(audioTrack: AudioTrack) {
        while (running) {
            val pcm = try {
                queue.take()
            } catch (e: InterruptedException) {
                return
            }
            when {
                pcm === STOP -> return
                // The loop keeps running after end of stream, so another stream can play without a
                // new start.
                pcm === END_OF_STREAM -> {
                    currentLevel = 0f
                    onFinished()
                }
                else -> {
                    currentLevel = levelOf(pcm)
                    audioTrack.write(pcm, 0, pcm.size)
                }
            }
        }
    }

    /**
     * RMS scaled so 8000 maps to 1.0: a buffer with constant amplitude 4000 gives 0.5, and
     * anything above 8000 clamps to 1.
     */
    private fun levelOf(pcm: ShortArray): Float {
        var sum = 0.0
        for (s in pcm) sum += s.toDouble() * s
        return (sqrt(sum / pcm.size) / 8000.0).coerceIn(0.0, 1.0).toFloat()
    }

    /**
     * Two distinct instances checked with ===, so their equal empty contents never confuse them.
     */
    private companion object {
        const val SAMPLE_RATE = 16_000
        val END_OF_STREAM = ShortArray(0)
        val STOP = ShortArray(0)
    }
}
