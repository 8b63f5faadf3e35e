/*
 * Playback states keyed by integer, where any unknown value parses as IDLE.
 */
package io.trtc.tuikit.atomicxcore.api.live

enum class PlayerPlaybackStatus(val value: Int) {
    IDLE(0),
    LOADING(1),
    PLAYING(2);

    companion object {
        @JvmStatic
        fun parse(value: Int): PlayerPlaybackStatus = values().find { it.value == value } ?: IDLE
    }
}
