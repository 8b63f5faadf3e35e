package io.trtc.tuikit.atomicxcore.api.gift

/**
 * A gift that can be sent in a live, with its price in coins.
 */
data class Gift(
    val giftID: String = "",
    val name: String = "",
    val desc: String = "",
    val iconURL: String = "",
    val resourceURL: String = "",
    val level: Long = 0L,
    val coins: Long = 0L,
    val extensionInfo: Map<String, Any?> = emptyMap()
)

/**
 * A named group of gifts as the gift panel shows them.
 */
data class GiftCategory(
    val categoryID: String = "",
    val name: String = "",
    val desc: String = "",
    val extensionInfo: Map<String, Any?> = emptyMap(),
    val giftList: List<Gift> = emptyList()
)
