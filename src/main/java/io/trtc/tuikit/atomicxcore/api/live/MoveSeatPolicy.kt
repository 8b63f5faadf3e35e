package io.trtc.tuikit.atomicxcore.api.live

/**
 * What moving a user to a taken seat does.
 */
enum class MoveSeatPolicy(val value: Int) {
    ABORT_WHEN_OCCUPIED(0),
    FORCE_REPLACE(1),
    SWAP_POSITION(2);

    companion object {
        /** An unknown number gives ABORT_WHEN_OCCUPIED. */
        @JvmStatic
        fun parse(value: Int): MoveSeatPolicy = entries.firstOrNull { it.value == value } ?: ABORT_WHEN_OCCUPIED
    }
}
