package io.trtc.tuikit.atomicxcore.api.live

/**
 * Live room status enumeration
 */
enum class LiveStatus(val value: Int) {
    SCHEDULED(1),
    RUNNING(2),
    SUSPENDED(3);

    companion object {
        /**
         * Codes must stay unique, because associateBy keeps only the last entry for a repeated
         * value.
         */
        private val valueMap: Map<Int, LiveStatus> = entries.associateBy { it.value }

        // Unknown values fall back to RUNNING
        @JvmStatic
        fun parse(value: Int): LiveStatus {
            return valueMap[value] ?: RUNNING
        }
    }
}
