package io.trtc.tuikit.atomicxcore.api.live

/**
 * Seat mode
 */
enum class SeatMode(val value: Int) {
    /** Freely take seat */
    FREE(1),
    /** Take seat by application and approval */
    APPLY(2);

    companion object {
        private val valueMap = entries.associateBy { it.value }

        /**
         * Any unmapped value, including 0, falls back to FREE rather than failing.
         */
        @JvmStatic
        fun parse(value: Int): SeatMode = valueMap[value] ?: FREE
    }
}
