package io.trtc.tuikit.atomicxcore.api.gift

/**
 * User gift statistics info
 */
data class GiftStatisticInfo(

    /** Gift receiver */
    val receiver: String = "",

    /** Total gift count received */
    val totalGiftCount: Long = 0,

    /** Total gift coins */
    val totalGiftCoins: Long = 0,

    /** Total gift senders count */
    val totalGiftSendersCount: Long = 0
)
