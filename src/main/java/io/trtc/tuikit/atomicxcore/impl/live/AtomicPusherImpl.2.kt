package io.trtc.tuikit.atomicxcore.impl.live

import io.trtc.tuikit.atomicxcore.api.live.PusherInfo
import io.trtc.tuikit.atomicxcore.api.live.PusherListener
import io.trtc.tuikit.atomicxcore.api.live.PusherStatistics

/**
 * Engine method keys for the pusher module. They are private to this file, so other store files
 * can reuse names like kQueryState without clashing.
 */
private const val K_CREATE_MODULE = "AtomicPusher.createModule"
private const val K_DESTROY_MODULE = "AtomicPusher.destroyModule"
private const val K_START_PUSH = "AtomicPusher.startPush"
private const val K_STOP_PUSH = "AtomicPusher.stopPush"
private const val K_ENABLE_ADVANCED_FEATURE = "AtomicPusher.enableAdvancedFeature"
private const val K_UPDATE_CONFIG = "AtomicPusher.updateConfig"
private const val STATE_CHANNEL = "AtomicPusher.stateChanged"
private const val EVENT_CHANNEL = "AtomicPusher.event"

/**
 * Entries that are not numbers are dropped, and a non-list gives an empty list. Fractions
 * truncate, so [1, 2.9, "x"] becomes [1, 2].
 */
private fun mapToIntList(raw: Any?): List<Int> =
    (raw as? List<*>)?.mapNotNull { (it as? Number)?.toInt() } ?: emptyList()

/**
 * Only String-to-String pairs survive. A pair with a numeric value is silently dropped rather than
 * converted.
 */
private fun mapToStringMap(raw: Any?): Map<String, String> {
    val map = raw as? Map<*, *> ?: return emptyMap()
    val out = mutableMapOf<String, String>()
    map.forEach { (k, v) ->
        if (k is String && v is String) out[k] = v
    }
    return out
}

/**
 * A null map gives a default PusherInfo. Missing or mistyped fields fall back to "" or 0, and
 * isPublicVisible falls back to true.
 */
internal fun mapToPusherInfo(dict: Map<*, *>?): PusherInfo {
    if (dict == null) return PusherInfo()
    return PusherInfo(
        liveID = dict["liveID"] as? String ?: "",
        liveName = dict["liveName"] as? String ?: "",
        coverURL = dict["coverURL"] as? String ?: "",
        backgroundURL = dict["backgroundURL"] as? String ?: "",
        notice = dict["notice"] as? String ?: "",
        createTime = (dict["createTime"] as? Number)?.toLong() ?: 0L,
        categoryList = mapToIntList(dict["categoryList"]),
        isPublicVisible = dict["isPublicVisible"] as? Boolean ?: true,
        metaData = mapToStringMap(dict["metaData"]),
    )
}

/**
 * An absent or non-numeric stat reads as 0, so 0 cannot be told apart from missing. Values
 * truncate, e.g. 2.7 becomes 2.
 */
internal fun mapToPusherStatistics(dict: Map<*, *>?): PusherStatistics {
    if (dict == null) return PusherStatistics()
    return PusherStatistics(
        videoWidth = (dict["videoWidth"] as? Number)?.toInt() ?: 0,
        videoHeight = (dict["videoHeight"] as? Number)?.toInt() ?: 0,
        videoFps = (dict["videoFps"] as? Number)?.toInt() ?: 0,
        videoBitrate = (dict["videoBitrate"] as? Number)?.toInt() ?: 0,
        audioBitrate = (dict["audioBitrate"] as? Number)?.toInt() ?: 0,
        rtt = (dict["rtt"] as? Number)?.toInt() ?: 0,
        packetLossRate = (dict["packetLossRate"] as? Number)?.toInt() ?: 0,
    )
}

/**
 * Unlike the other mappers, a null map gives null here rather than an all-zero summary.
 */
internal fun mapToPusherSummary(dict: Map<*, *>?): PusherListener.PusherSummary? {
    if (dict == null) return null
    return PusherListener.PusherSummary(
        totalViewers = (dict["totalViewers"] as? Number)?.toInt() ?: 0,
        totalGiftsSent = (dict["totalGiftsSent"] as? Number)?.toInt() ?: 0,
        totalGiftCoins = (dict["totalGiftCoins"] as? Number)?.toInt() ?: 0,
        totalUniqueGiftSenders = (dict["totalUniqueGiftSenders"] as? Number)?.toInt() ?: 0,
        totalLikesReceived = (dict["totalLikesReceived"] as? Number)?.toInt() ?: 0,
        totalMessageCount = (dict["totalMessageCount"] as? Number)?.toInt() ?: 0,
        liveDuration = (dict["liveDuration"] as? Number)?.toInt() ?: 0,
    )
}

/**
 * Uses the same keys mapToPusherInfo reads, but leaves out createTime.
 */
internal fun PusherInfo.toLiveInfoMap(): Map<String, Any?> = mapOf(
    "liveID" to liveID,
    "liveName" to liveName,
    "coverURL" to coverURL,
    "backgroundURL" to backgroundURL,
    "notice" to notice,
    "categoryList" to categoryList,
    "metaData" to metaData,
    "isPublicVisible" to isPublicVisible,
)
