package io.trtc.tuikit.chat.uikit.components.aiassistant

/** Constants for the AI assistant voice conversation. */
internal object AIConstants {
    const val TRANSFER_TO_HUMAN_TEXT: String = "\u8f6c\u4eba\u5de5"

    /** Voice-call session markers. */
    const val VOICE_SESSION_DESCRIPTION: String = "voice call session"

    const val VOICE_ENTER_ACTION: String = "enterVoiceCall"

    const val VOICE_LEAVE_ACTION: String = "leaveVoiceCall"

    const val SAMPLE_RATE: Int = 16000

    const val CHANNEL_COUNT: Int = 1

    // 20 ms frames of 16-bit samples.
    const val FRAME_DURATION_MS: Int = 20

    /**
     * 16000 / 1000 * 20 = 320 samples; dividing first truncates any rate that is not a multiple of
     * 1000.
     */
    const val FRAME_SAMPLES: Int = SAMPLE_RATE / 1000 * FRAME_DURATION_MS

    /**
     * 320 samples * 1 channel * 2 bytes = 640 bytes per frame.
     */
    const val FRAME_BYTES: Int = FRAME_SAMPLES * CHANNEL_COUNT * 2

    /** Number of frames sent per upload. */
    const val UPLOAD_BATCH_FRAMES: Int = 5

    /** Upper bound on audio packets buffered before ASR starts. */
    const val PRE_ROLL_MAX_PACKETS: Int = 100

    const val ASR_START_TIMEOUT_MS: Long = 8_000L

    const val ASR_DRAIN_TIMEOUT_MS: Long = 700L

    const val SPEAKING_IDLE_TIMEOUT_MS: Long = 10_000L

    const val STREAM_REPLY_TIMEOUT_MS: Long = 30_000L

    const val NOISE_CALIBRATION_MS: Long = 300L

    // Trailing silence that ends an utterance.
    const val SILENCE_HOLD_MS: Long = 1_500L

    const val VAD_MIN_NOISE_FLOOR: Double = 100.0

    // Minimum recognized characters to count as barge-in.
    const val ASR_BARGE_IN_MIN_CHARS: Int = 2

    const val ASR_LANGUAGE: String = "zh"
}
