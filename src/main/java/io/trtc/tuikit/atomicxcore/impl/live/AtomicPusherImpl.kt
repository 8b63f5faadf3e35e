/*
 * Connects a singleton live pusher to an engine module that is reached only through EngineBridge
 * commands and JSON channels. Outgoing calls turn PusherInfo into plain maps and invoke named
 * commands. JSON arriving on the event channel becomes PusherListener callbacks, and JSON on the
 * state channel updates the four StateFlows exposed through `state`. The mappers fall back to
 * defaults for missing or mistyped keys. Construction and startPush create the module and
 * subscriptions; release tears down the module, subscriptions, listeners, view, state and per-live
 * stores, and startPush rebuilds them.
 */
package io.trtc.tuikit.atomicxcore.impl.live

import io.trtc.tuikit.atomicxcore.api.live.AtomicPusher
import io.trtc.tuikit.atomicxcore.api.live.PusherCode
import io.trtc.tuikit.atomicxcore.api.live.PusherConnectState
import io.trtc.tuikit.atomicxcore.api.live.PusherInfo
import io.trtc.tuikit.atomicxcore.api.live.PusherListener
import io.trtc.tuikit.atomicxcore.api.live.PusherState
import io.trtc.tuikit.atomicxcore.api.live.PusherStatistics
import io.trtc.tuikit.atomicxcore.api.view.AtomicLiveView
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
import io.trtc.tuikit.atomicxcore.engine.SubscriptionToken
import io.trtc.tuikit.atomicxcore.impl.common.ListenerDispatcher
import io.trtc.tuikit.atomicxcore.impl.common.StoreFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val K_CREATE_MODULE = "AtomicPusher.createModule"
private const val K_DESTROY_MODULE = "AtomicPusher.destroyModule"
private const val K_START_PUSH = "AtomicPusher.startPush"
private const val K_STOP_PUSH = "AtomicPusher.stopPush"
private const val K_ENABLE_ADVANCED_FEATURE = "AtomicPusher.enableAdvancedFeature"
private const val K_UPDATE_CONFIG = "AtomicPusher.updateConfig"
private const val STATE_CHANNEL = "AtomicPusher.stateChanged"
private const val EVENT_CHANNEL = "AtomicPusher.event"

/**
 * Elements that are not Numbers are dropped and the rest are truncated, so [1, "x", 2.7] becomes
 * [1, 2]; anything that is not a List gives an empty list.
 */
private fun mapToIntList(raw: Any?): List<Int> =
    (raw as? List<*>)?.mapNotNull { (it as? Number)?.toInt() } ?: emptyList()

/**
 * Entries whose key or value is not a String are skipped, so {"a":"b","c":3} yields {"a":"b"};
 * input that is not a Map yields an empty map.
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
 * Each field falls back on its own when absent or of the wrong type, and isPublicVisible defaults
 * to true rather than false.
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
 * Every field is truncated through toInt, so a packetLossRate of 2.9 is stored as 2.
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
 * Unlike the other mappers, a null dictionary gives null instead of a default object, so liveEnded
 * can receive a null summary.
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
 * Mirrors mapToPusherInfo but leaves out createTime, so that value is never sent to the engine
 * from here.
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

/**
 * The private constructor plus `shared` make this a single process-wide instance, and its init
 * runs on first access to `shared`.
 */
class AtomicPusherImpl private constructor() : AtomicPusher() {

    companion object {
        val shared: AtomicPusherImpl = AtomicPusherImpl()
    }

    override val state: PusherState

    // Set only by startPush and kept after stopPush and release; setView, onLiveEnded, stopPush
    // and release use it to find the live.
    private var liveID: String = ""
    private var renderView: AtomicLiveView? = null
    private val listenerDispatcher = ListenerDispatcher<PusherListener>()

    // A non-null token means that channel is subscribed, and startPush reads a null eventToken as
    // a sign that the module was destroyed.
    private var eventToken: SubscriptionToken? = null
    private var stateToken: SubscriptionToken? = null

    private val _networkState = MutableStateFlow(PusherConnectState.DISCONNECTED)
    private val _statistics = MutableStateFlow(PusherStatistics())
    private val _pusherInfo = MutableStateFlow(PusherInfo())
    private val _totalViewerCount = MutableStateFlow(0)

    // The StateFlows must exist before subscribing, because state messages write into them as soon
    // as they arrive.
    init {
        state = PusherState(
            networkState = _networkState.asStateFlow(),
            statistics = _statistics.asStateFlow(),
            pusherInfo = _pusherInfo.asStateFlow(),
            totalViewerCount = _totalViewerCount.asStateFlow()
        )
        EngineBridge.invoke("AtomicPusher.createModule", emptyMap())
        ensureSubscribed()
    }

    private fun onModuleEvent(json: String) {
        val payload = EngineBridge.parseJSON(json) ?: return
        when (payload["type"] as? String) {
            "onPusherError" -> {
                // A missing code is passed to PusherCode.parse as -1.
                val code = PusherCode.parse((payload["code"] as? Number)?.toInt() ?: -1)
                val message = payload["message"] as? String ?: ""
                listenerDispatcher.notify { pusherError(code, message) }
            }
            "onKickedOut" -> {
                val reason = PusherListener.KickedOutReason.parse((payload["reason"] as? Number)?.toInt() ?: 0)
                val message = payload["message"] as? String ?: ""
                listenerDispatcher.notify { kickedOut(reason, message) }
            }
            "onLiveEnded" -> {
                val reason = PusherListener.EndedReason.parse((payload["reason"] as? Number)?.toInt() ?: 0)
                val stats = mapToPusherSummary(payload["statisticsData"] as? Map<*, *>)
                listenerDispatcher.notify { liveEnded(reason, stats) }
                // Listeners are notified before the stores for this live are removed, and an empty
                // liveID skips the removal.
                if (liveID.isNotEmpty()) StoreFactory.shared.removeStores(liveID)
            }
        }
    }

    // Each message updates one property, named by "property", and unknown names are ignored; a
    // missing networkState falls back to DISCONNECTED's own value.
    private fun onModuleStateChanged(json: String) {
        val payload = EngineBridge.parseJSON(json) ?: return
        when (payload["property"] as? String) {
            "networkState" -> _networkState.value = PusherConnectState.parse((payload["networkState"] as? Number)?.toInt() ?: PusherConnectState.DISCONNECTED.value)
            "statistics" -> _statistics.value = mapToPusherStatistics(payload["statistics"] as? Map<*, *>)
            "pusherInfo" -> _pusherInfo.value = mapToPusherInfo(payload["pusherInfo"] as? Map<*, *>)
            "totalViewerCount" -> _totalViewerCount.value = (payload["totalViewerCount"] as? Number)?.toInt() ?: 0
            "resetState" -> resetState()
        }
    }

    // Idempotent: each channel is subscribed only while its token is null, so repeated calls add
    // no duplicate handlers.
    private fun ensureSubscribed() {
        if (eventToken == null) {
            eventToken = EngineBridge.subscribe("AtomicPusher.event") { _, json -> onModuleEvent(json) }
        }
        if (stateToken == null) {
            stateToken = EngineBridge.subscribe("AtomicPusher.stateChanged") { _, json -> onModuleStateChanged(json) }
        }
    }

    private fun resetState() {
        _networkState.value = PusherConnectState.DISCONNECTED
        _statistics.value = PusherStatistics()
        _pusherInfo.value = PusherInfo()
        _totalViewerCount.value = 0
    }

    override fun addListener(listener: PusherListener?) = listenerDispatcher.addListener(listener)
    override fun removeListener(listener: PusherListener?) = listenerDispatcher.removeListener(listener)

    // The view is kept so a later startPush can bind it; it is bound right away only once a liveID
    // is known.
    override fun setView(view: AtomicLiveView) {
        renderView = view
        if (liveID.isEmpty()) return
        view.setLiveID(liveID)
    }

    override fun startPush(config: PusherInfo) {
        // release() destroys the module and nulls both tokens, so both are restored here before pushing.
        if (eventToken == null) EngineBridge.invoke("AtomicPusher.createModule", emptyMap())
        ensureSubscribed()
        // Recorded before the start command so that stopPush, onLiveEnded and release act on this
        // live's stores.
        liveID = config.liveID
        renderView?.setLiveID(liveID)
        EngineBridge.invoke("AtomicPusher.startPush", mapOf("config" to config.toLiveInfoMap()))
    }

    override fun stopPush() {
        EngineBridge.invoke("AtomicPusher.stopPush", emptyMap())
        // Unlike onLiveEnded, this call is not guarded on an empty liveID, and liveID stays set
        // after stopping.
        StoreFactory.shared.removeStores(liveID)
    }

    override fun updateConfig(config: PusherInfo, modifyFlagList: List<PusherInfo.ModifyFlag>) {
        EngineBridge.invoke("AtomicPusher.updateConfig", mapOf(
            "config" to config.toLiveInfoMap(),
            "modifyFlagList" to modifyFlagList.map { it.rawValue }
        ))
    }

    override fun enableAdvancedFeature(key: String, value: Any) {
        EngineBridge.invoke("AtomicPusher.enableAdvancedFeature", mapOf("key" to key, "value" to value))
    }

    override fun release() {
        // The module is destroyed before unsubscribing. Because no "resetState" message can arrive
        // afterwards, resetState runs locally, and listeners must be re-added after release.
        EngineBridge.invoke("AtomicPusher.destroyModule", emptyMap())
        eventToken?.let { EngineBridge.unsubscribe(it) }
        eventToken = null
        stateToken?.let { EngineBridge.unsubscribe(it) }
        stateToken = null
        listenerDispatcher.clear()
        renderView = null
        resetState()
        StoreFactory.shared.removeStores(liveID)
    }
}
