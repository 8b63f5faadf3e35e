package io.trtc.tuikit.atomicxcore.api.live

/**
 * A live room as the live list and the current live show it.
 */
data class LiveInfo(
    var liveID: String = "",
    var liveName: String = "",
    var coverURL: String = "",
    var backgroundURL: String = "",
    var notice: String = "",
    val createTime: Long = 0L,
    var categoryList: List<Int> = emptyList(),
    var isPublicVisible: Boolean = true,
    var metaData: Map<String, String> = emptyMap()
) {
    /**
     * Which fields updateLiveInfo changes.
     */
    enum class ModifyFlag(val rawValue: Int) {
        NONE(0),
        LIVE_NAME(1 shl 0),
        NOTICE(1 shl 1),
        IS_PUBLIC_VISIBLE(1 shl 5),
        COVER_URL(1 shl 7),
        BACKGROUND_URL(1 shl 8),
        CATEGORY_LIST(1 shl 9),
        META_DATA(1 shl 12)
    }
}

/**
 * Figures of a live that has just ended, handed to StopLiveCompletionHandler.
 */
data class LiveStatisticsData(
    var liveID: String = "",
    var totalViewers: Int = 0,
    var totalGiftsSent: Int = 0,
    var totalGiftCoins: Int = 0,
    var totalUniqueGiftSenders: Int = 0,
    var totalLikesReceived: Int = 0,
    var totalMessageSent: Int = 0,
    var liveDuration: Long = 0L
)

interface LiveInfoCompletionHandler {
    fun onSuccess(liveInfo: LiveInfo)
    fun onFailure(code: Int, desc: String)
}

interface MetaDataCompletionHandler {
    fun onSuccess(metaData: Map<String, String>)
    fun onFailure(code: Int, desc: String)
}

/**
 * Hears the current live end or the user being removed from it.
 */
abstract class LiveListListener {
    open fun onLiveEnded(liveID: String, reason: LiveEndedReason, message: String) {}
    open fun onKickedOutOfLive(liveID: String, reason: LiveKickedOutReason, message: String) {}
}
