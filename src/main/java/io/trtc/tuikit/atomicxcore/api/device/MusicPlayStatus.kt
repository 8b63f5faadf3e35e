package io.trtc.tuikit.atomicxcore.api.device

/**
 * Playback state of the music player.
 */
enum class MusicPlayStatus(val value: Int) {
    IDLE(0),
    PLAYING(1),
    PAUSED(2);

    companion object {
        /** An unknown number gives IDLE. */
        @JvmStatic
        fun parse(value: Int): MusicPlayStatus = entries.firstOrNull { it.value == value } ?: IDLE
    }
}
