package io.trtc.tuikit.chat.uikit.components.aiassistant.audio

import kotlin.math.max
import kotlin.math.sqrt

/**
 * Energy voice-activity detector over 20 ms PCM16 frames. The first [calibrationFrames] frames
 * measure the noise floor; afterwards a frame above the floor counts as speech and resets the
 * silence counter, any other frame adds [frameMs] of silence. [accept] runs on the capture
 * thread, [reset] on the main thread.
 */
class EnergyVad(
    private val frameMs: Int = 20,
    private val calibrationFrames: Int = 15,
    private val minNoiseFloor: Double = 100.0,
) {
    @Volatile
    var rawNoiseFloor: Double = 0.0
        private set

    @Volatile
    var silenceAccumulationMs: Long = 0L
        private set

    @Volatile
    private var calibratedFrames = 0
    private var calibrationSum = 0.0

    val isCalibrated: Boolean
        get() = calibratedFrames >= calibrationFrames

    val effectiveNoiseFloor: Double
        get() = max(rawNoiseFloor, minNoiseFloor)

    /** Returns the frame's RMS. */
    fun accept(pcm: ShortArray): Double {
        var sum = 0.0
        for (s in pcm) sum += s.toDouble() * s
        val rms = if (pcm.isEmpty()) 0.0 else sqrt(sum / pcm.size)
        if (!isCalibrated) {
            calibrationSum += rms
            calibratedFrames++
            rawNoiseFloor = calibrationSum / calibratedFrames
            silenceAccumulationMs += frameMs
            return rms
        }
        if (rms > effectiveNoiseFloor) {
            silenceAccumulationMs = 0L
        } else {
            silenceAccumulationMs += frameMs
        }
        return rms
    }

    fun hasSilenceFor(ms: Long): Boolean = silenceAccumulationMs >= ms

    fun reset() {
        silenceAccumulationMs = 0L
    }

    fun resetCalibration() {
        calibratedFrames = 0
        calibrationSum = 0.0
        rawNoiseFloor = 0.0
        silenceAccumulationMs = 0L
    }
}
