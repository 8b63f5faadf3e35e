/*
 * Maps each reverb effect to the integer code that parse reads back.
 */
package io.trtc.tuikit.atomicxcore.api.device

/**
 * Reverb effect.
 */
enum class AudioReverbType(val value: Int) {
    NONE(0),
    KTV(1),
    SMALL_ROOM(2),
    AUDITORIUM(3),
    DEEP(4),
    LOUD(5),
    METALLIC(6),
    MAGNETIC(7);

    /**
     * Codes 0 to 7 follow declaration order, but lookup still matches on value.
     */
    companion object {
        /** An unknown number gives NONE. */
        @JvmStatic
        fun parse(value: Int): AudioReverbType = entries.firstOrNull { it.value == value } ?: NONE
    }
}
