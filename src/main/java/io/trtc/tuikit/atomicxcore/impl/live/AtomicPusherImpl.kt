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

class AtomicPusherImpl private constructor() : AtomicPusher() {

    companion object {
        val shared: AtomicPusherImpl = AtomicPusherImpl()
    }

    override val state: PusherState

    private var liveID: String = ""
    private var renderView: AtomicLiveView? = null
    private val listenerDispatcher = ListenerDispatcher<PusherListener>()

    private var eventToken: SubscriptionToken? = null
    private var stateToken: SubscriptionToken? = null

    private val _networkState = MutableStateFlow(PusherConnectState.DISCONNECTED)
    private val _statistics = MutableStateFlow(PusherStatistics())
    private val _pusherInfo = MutableStateFlow(PusherInfo())
    private val _totalViewerCount = MutableStateFlow(0)

    init {
        // state is a val and must be assigned here, before the module is created and callbacks can
        // arrive.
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
                // A missing or non-numeric code reaches PusherCode.parse as -1, while missing
                // kicked-out and ended reasons default to 0.
                val code = PusherCode.parse((payload["code"] as? Number)?.toInt() ?: -1)
                val message = payload["message"] as? String ?: ""
                listenerDispatcher.notify { it.pusherError(code, message) }
            }
            "onKickedOut" -> {
                val reason = PusherListener.KickedOutReason.parse((payload["reason"] as? Number)?.toInt() ?: 0)
                val message = payload["message"] as? String ?: ""
                listenerDispatcher.notify { it.kickedOut(reason, message) }
            }
            "onLiveEnded" -> {
                val reason = PusherListener.EndedReason.parse((payload["reason"] as? Number)?.toInt() ?: 0)
                val stats = mapToPusherSummary(payload["statisticsData"] as? Map<*, *>)
                listenerDispatcher.notify { it.liveEnded(reason, stats) }
                // Listeners receive the summary before the stores for this liveID are removed;
                // with no liveID set yet, nothing is removed.
                if (liveID.isNotEmpty()) StoreFactory.shared.removeStores(liveID)
            }
        }
    }

    private fun onModuleStateChanged(json: String) {
        val payload = EngineBridge.parseJSON(json) ?: return
        // Unknown property names are ignored; each known property replaces its flow value as a
        // whole.
        when (payload["property"] as? String) {
            "networkState" -> _networkState.value = PusherConnectState.parse((payload["networkState"] as? Number)?.toInt() ?: 0)
            "statistics" -> _statistics.value = mapToPusherStatistics(payload["statistics"] as? Map<*, *>)
            "pusherInfo" -> _pusherInfo.value = mapToPusherInfo(payload["pusherInfo"] as? Map<*, *>)
            "totalViewerCount" -> _totalViewerCount.value = (payload["totalViewerCount"] as? Number)?.toInt() ?: 0
            "resetState" -> resetState()
        }
    }

    /**
     * Each channel is subscribed at most once while its token is held, so repeated calls add no
     * duplicate handlers and a call after release() subscribes again.
     */
    private fun ensureSubscribed() {
        if (eventToken == null) {
            eventToken = EngineBridge.subscribe("AtomicPusher.event") { _, json -> onModuleEvent(json) }
        }
        if (stateToken == null) {
            stateToken = EngineBridge.subscribe("AtomicPusher.stateChanged") { _, json -> onModuleStateChanged(json) }
        }
    }

    /**
     * These are the same values the flows hold at construction.
     */
    private fun resetState() {
        _networkState.value = PusherConnectState.DISCONNECTED
        _statistics.value = PusherStatistics()
        _pusherInfo.value = PusherInfo()
        _totalViewerCount.value = 0
    }

    override fun addListener(listener: PusherListener?) = listenerDispatcher.addListener(listener)
    override fun removeListener(listener: PusherListener?) = listenerDispatcher.removeListener(listener)

    /**
     * The view is kept even before any liveID exists; startPush assigns the liveID to it later.
     */
    override fun setView(view: AtomicLiveView) {
        renderView = view
        if (liveID.isEmpty()) return
        view.liveID = liveID
    }

    override fun startPush(config: PusherInfo) {
        // release() nulls both tokens, so subscriptions are restored here before pushing.
        ensureSubscribed()
        liveID = config.liveID
        renderView?.liveID = liveID
        EngineBridge.invoke("AtomicPusher.startPush", mapOf("config" to toLiveInfoMap(config)))
    }

    override fun stopPush() {
        EngineBridge.invoke("AtomicPusher.stopPush", emptyMap())
        StoreFactory.shared.removeStores(liveID)
    }

    override fun updateConfig(config: PusherInfo, modifyFlagList: List<PusherInfo.ModifyFlag>) {
        EngineBridge.invoke("AtomicPusher.updateConfig", mapOf(
            "config" to toLiveInfoMap(config),
            "modifyFlagList" to modifyFlagList.map { it.rawValue }
        ))
    }

    override fun enableAdvancedFeature(key: String, value: Any) {
        EngineBridge.invoke("AtomicPusher.enableAdvancedFeature", mapOf("key" to key, "value" to value))
    }

    /**
     * Teardown order: destroy the module, then drop both subscriptions so no further callbacks
     * arrive, then clear listeners, view, published state and the stores of the last liveID.
     */
    override fun release() {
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
