/*
 * Maps each voice-changer effect to the integer code that parse reads back.
 */
package io.trtc.tuikit.atomicxcore.api.device

/**
 * Voice changer effect.
 */
enum class AudioChangerType(val value: Int) {
    NONE(0),
    CHILD(1),
    LITTLE_GIRL(2),
    MAN(3),
    HEAVY_METAL(4),
    COLD(5),
    FOREIGNER(6),
    TRAPPED_BEAST(7),
    FATSO(8),
    STRONG_CURRENT(9),
    HEAVY_MACHINERY(10),
    ETHEREAL(11);

    /**
     * Codes run from 0 to 11 in declaration order, so each value equals its ordinal, but lookup
     * still goes by value.
     */
    companion object {
        /** An unknown number gives NONE. */
        @JvmStatic
        fun parse(value: Int): AudioChangerType = entries.firstOrNull { it.value == value } ?: NONE
    }
}
