package io.trtc.tuikit.chat.uikit.components.messageinput.asr

/**
 * Runtime constants for client-streamed realtime ASR upload.
 */
internal object RealtimeAsrSpec {
    /**
     * 20 ms frames: batches of 5 are 100 ms, a 100-frame call is 2 s, and 300 pre-roll frames hold
     * 6 s.
     */
    const val SAMPLE_RATE: Int = 16_000
    const val CHANNEL_COUNT: Int = 1
    const val FRAME_DURATION_MS: Int = 20

    const val START_TIMEOUT_MS: Long = 5_000L
    const val DRAIN_TIMEOUT_MS: Long = 800L
    const val TAIL_UPLOAD_TIMEOUT_MS: Long = 400L

    // Frame = 20 ms of 16 kHz mono PCM16 -> 320 samples * 2 bytes.
    const val FRAME_SAMPLES: Int = SAMPLE_RATE / 1000 * FRAME_DURATION_MS
    const val FRAME_BYTES: Int = FRAME_SAMPLES * 2

    const val UPLOAD_FROM_PRESS: Boolean = true
    const val UPLOAD_BATCH_FRAMES: Int = 5
    const val UPLOAD_MAX_FRAMES_PER_CALL: Int = 100

    val PRE_ROLL_CAPACITY: Int
        get() = 300
}
