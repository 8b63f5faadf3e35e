package io.trtc.tuikit.atomicxcore.api.live

/**
 * Why a battle ended.
 */
enum class BattleEndedReason(val value: Int) {
    TIME_OVER(0),
    ALL_MEMBER_EXIT(1);

    companion object {
        /** An unknown number gives TIME_OVER. */
        @JvmStatic
        fun parse(value: Int): BattleEndedReason = entries.firstOrNull { it.value == value } ?: TIME_OVER
    }
}
