package io.trtc.tuikit.atomicxcore.api.device

/**
 * Where the audio plays out.
 */
enum class AudioRoute(val value: Int) {
    SPEAKERPHONE(0),
    EARPIECE(1);

    companion object {
        /** An unknown number gives SPEAKERPHONE. */
        @JvmStatic
        fun parse(value: Int): AudioRoute = entries.firstOrNull { it.value == value } ?: SPEAKERPHONE
    }
}
