/*
 * Keeps a local mirror of the engine's live list, paging cursor and current live, and forwards
 * live commands to the engine. State pushes from the engine are merged into three private flows,
 * which callers see read-only through liveState. End and kick-out events from either event channel
 * clear the current live and then notify registered listeners. The answers to start and join set
 * the current live, and the answers to leave and end clear it. fetchLiveList and reset change
 * nothing locally; their effects arrive later as state pushes.
 */
package io.trtc.tuikit.atomicxcore.impl.live

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.ExperimentalAPICallback
import io.trtc.tuikit.atomicxcore.api.live.LiveEndedReason
import io.trtc.tuikit.atomicxcore.api.live.LiveInfo
import io.trtc.tuikit.atomicxcore.api.live.LiveInfoCompletionHandler
import io.trtc.tuikit.atomicxcore.api.live.LiveKickedOutReason
import io.trtc.tuikit.atomicxcore.api.live.LiveListListener
import io.trtc.tuikit.atomicxcore.api.live.LiveListState
import io.trtc.tuikit.atomicxcore.api.live.LiveListStore
import io.trtc.tuikit.atomicxcore.api.live.LiveStatisticsData
import io.trtc.tuikit.atomicxcore.api.live.MetaDataCompletionHandler
import io.trtc.tuikit.atomicxcore.api.live.StopLiveCompletionHandler
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
import io.trtc.tuikit.atomicxcore.engine.SubscriptionToken
import io.trtc.tuikit.atomicxcore.impl.common.DataReport
import io.trtc.tuikit.atomicxcore.impl.common.ListModifyType
import io.trtc.tuikit.atomicxcore.impl.common.ListenerDispatcher
import io.trtc.tuikit.atomicxcore.impl.common.StoreFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Each value is the exact channel or command name given to the engine, so changing the text
 * changes what is addressed.
 */
private const val eventChannel = "LiveModule.event"

private const val listEventChannel = "LiveListModule.event"

private const val listStateChannel = "LiveListModule.stateChanged"

private const val kFetchLiveList = "LiveListModule.fetchLiveList"

private const val kFetchLiveInfo = "LiveListModule.fetchLiveInfo"

private const val kStartLive = "LiveListModule.startLive"

private const val kJoinLive = "LiveListModule.joinLive"

private const val kLeaveLive = "LiveListModule.leaveLive"

private const val kEndLive = "LiveListModule.endLive"

/**
 * The metadata and info keys use the LiveModule prefix, not LiveListModule.
 */
private const val kQueryMetaData = "LiveModule.queryMetaData"

private const val kUpdateLiveMetaData = "LiveModule.updateLiveMetaData"

private const val kUpdateLiveInfo = "LiveModule.updateLiveInfo"

private const val kReset = "LiveListModule.reset"

/**
 * The live list and the live the user is in, kept in sync from "LiveListModule.stateChanged"; the
 * end or loss of the current live comes as an event on either live channel.
 */
class LiveListStoreImpl private constructor() : LiveListStore() {

    /**
     * The constructor is private, so shared is the single instance this class creates.
     */
    companion object {
        @JvmField
        val shared = LiveListStoreImpl()

        /** Reports which UI component drives the live (LiveCoreView's "component" experimental call). */
        @JvmStatic
        fun setComponentFramework(component: Int) {
            DataReport.reportComponent(component)
        }
    }

    /**
     * Only this class writes these backing flows; callers read them through liveState.
     */
    private val _liveList = MutableStateFlow<List<LiveInfo>>(emptyList())
    private val _liveListCursor = MutableStateFlow("")
    /**
     * A default LiveInfo, not null, means there is no current live; every clear in this class
     * writes LiveInfo().
     */
    private val _currentLive = MutableStateFlow(LiveInfo())

    override val liveState = LiveListState(
        liveList = _liveList.asStateFlow(),
        liveListCursor = _liveListCursor.asStateFlow(),
        currentLive = _currentLive.asStateFlow()
    )

    /**
     * Listeners added here receive onLiveEnded and onKickedOutOfLive from onEvent.
     */
    private val listeners = ListenerDispatcher<LiveListListener>()

    init {
        // Each callback gets this store as self instead of capturing this. Both event channels
        // feed the same onEvent, so the two events behave the same whichever channel carries them.
        EngineBridge.subscribeWeakly(listStateChannel, this) { self, _, json -> self.onStateChanged(json) }
        EngineBridge.subscribeWeakly(listEventChannel, this) { self, id, json -> self.onEvent(id, json) }
        EngineBridge.subscribeWeakly(eventChannel, this) { self, id, json -> self.onEvent(id, json) }
    }

    /**
     * Re-serializes an already parsed value into a Gson tree and decodes that as LiveInfo. A null
     * input gives null, and each caller either drops the entry or substitutes LiveInfo().
     */
    private fun decodeLiveInfo(raw: Any?): LiveInfo? =
        raw?.let { EngineBridge.fromJson(EngineBridge.gson.toJsonTree(it), com.google.gson.reflect.TypeToken.get(LiveInfo::class.java)) }

    private fun onStateChanged(json: String) {
        // Unparseable JSON and unknown property names are ignored without touching state.
        val dict = EngineBridge.parseJSON(json) ?: return
        when (dict["property"] as? String) {
            "liveList" -> {
                // Entries that fail to decode are dropped, and a missing or non-list payload
                // counts as an empty list.
                val payload = (dict["liveList"] as? List<*>)?.mapNotNull { decodeLiveInfo(it) } ?: emptyList()
                val current = _liveList.value
                // Entries are matched by liveID. For example, with current [A, B] and payload [B',
                // C]: ADD gives [A, B, C], because the B' already present is ignored; REMOVE gives
                // [A]; REPLACE gives [A, B'], because C is not in the list; a missing or unknown
                // type gives [B', C].
                _liveList.value = when (ListModifyType.fromValue((dict["listModifyType"] as? Number)?.toInt())) {
                    ListModifyType.ADD -> current + payload.filter { p -> current.none { it.liveID == p.liveID } }
                    ListModifyType.REMOVE -> current.filter { c -> payload.none { it.liveID == c.liveID } }
                    ListModifyType.REPLACE -> current.map { c -> payload.firstOrNull { it.liveID == c.liveID } ?: c }
                    ListModifyType.NONE -> current
                    else -> payload
                }
            }
            "liveListCursor" -> _liveListCursor.value = dict["liveListCursor"] as? String ?: ""
            "currentLive" -> _currentLive.value = decodeLiveInfo(dict["currentLive"]) ?: LiveInfo()
            "reset" -> {
                // The engine's reset push clears all three values together, so the cursor never
                // outlives its list.
                _liveList.value = emptyList()
                _liveListCursor.value = ""
                _currentLive.value = LiveInfo()
            }
        }
    }

    private fun onEvent(id: String, json: String) {
        val dict = EngineBridge.parseJSON(json) ?: return
        // When the payload names no live, the ID the event arrived with is used.
        val liveID = dict["liveID"] as? String ?: id
        // A missing reason becomes 0 and a missing message becomes "" before parsing.
        val reason = (dict["reason"] as? Number)?.toInt() ?: 0
        val message = dict["message"] as? String ?: ""
        when (dict["type"] as? String) {
            "onLiveEnded" -> {
                // State is cleared before listeners run, so a listener already sees currentLive
                // reset when it matched liveID.
                endCurrentLive(liveID)
                listeners.notify { onLiveEnded(liveID, LiveEndedReason.parse(reason), message) }
            }
            "onKickedOutOfLive" -> {
                endCurrentLive(liveID)
                listeners.notify { onKickedOutOfLive(liveID, LiveKickedOutReason.parse(reason), message) }
            }
        }
    }

    /** The live's stores are dropped and the current live cleared when it is the one that ended. */
    private fun endCurrentLive(liveID: String) {
        // The stores for liveID are removed even when it is not the current live.
        StoreFactory.shared.removeStores(liveID)
        if (_currentLive.value.liveID == liveID) _currentLive.value = LiveInfo()
    }

    /**
     * Only these eight fields are sent to the engine; any other LiveInfo field is left out of
     * start and update calls.
     */
    private fun liveInfoMap(info: LiveInfo): Map<String, Any?> = mapOf(
        "liveID" to info.liveID, "liveName" to info.liveName, "coverURL" to info.coverURL,
        "backgroundURL" to info.backgroundURL, "notice" to info.notice, "categoryList" to info.categoryList,
        "isPublicVisible" to info.isPublicVisible, "metaData" to info.metaData
    )

    /** Success answers carry the live as JSON; it becomes the current live. */
    private fun liveInfoResult(completion: LiveInfoCompletionHandler?, setCurrent: Boolean): (Int, String, String?) -> Unit =
        { code, message, data ->
            if (code != 0) {
                completion?.onFailure(code, message)
            } else {
                // A success with missing or unparseable data still succeeds, with a default
                // LiveInfo.
                val info = data?.let { EngineBridge.parseJSON(it) }?.let { decodeLiveInfo(it) } ?: LiveInfo()
                // When setCurrent is true, that default LiveInfo also replaces the current live.
                // fetchLiveInfo passes false, so it only reports.
                if (setCurrent) _currentLive.value = info
                completion?.onSuccess(info)
            }
        }

    override fun fetchLiveList(cursor: String, count: Int, completion: CompletionHandler?) {
        // The completion carries no list; liveList and liveListCursor change only when the engine
        // pushes them.
        EngineBridge.invokeWithCompletion(kFetchLiveList, mapOf("cursor" to cursor, "count" to count), completion)
    }

    override fun startLive(liveInfo: LiveInfo, completion: LiveInfoCompletionHandler?) {
        EngineBridge.invokeWithResultHandler(kStartLive, mapOf("liveInfo" to liveInfoMap(liveInfo)), liveInfo.liveID,
            liveInfoResult(completion, true))
    }

    override fun joinLive(liveID: String, completion: LiveInfoCompletionHandler?) {
        EngineBridge.invokeWithResultHandler(kJoinLive, mapOf("liveID" to liveID), liveID, liveInfoResult(completion, true))
    }

    override fun fetchLiveInfo(liveID: String, completion: LiveInfoCompletionHandler?) {
        EngineBridge.invokeWithResultHandler(kFetchLiveInfo, mapOf("liveID" to liveID), liveID, liveInfoResult(completion, false))
    }

    override fun leaveLive(completion: CompletionHandler?) {
        // The ID is read when the call is made, so the answer ends that live even if currentLive
        // has changed meanwhile.
        val liveID = _currentLive.value.liveID
        EngineBridge.invokeWithResultHandler(kLeaveLive, mapOf("liveID" to liveID), liveID) { code, message, _ ->
            if (code == 0) {
                // endCurrentLive clears currentLive only if it still holds this ID.
                endCurrentLive(liveID)
                completion?.onSuccess()
            } else {
                completion?.onFailure(code, message)
            }
        }
    }

    override fun endLive(completion: StopLiveCompletionHandler?) {
        val liveID = _currentLive.value.liveID
        EngineBridge.invokeWithResultHandler(kEndLive, mapOf("liveID" to liveID), liveID) { code, message, data ->
            if (code == 0) {
                endCurrentLive(liveID)
                // The statistics are decoded from the answer's JSON.
                val stats = data?.let { EngineBridge.fromJson(it, com.google.gson.reflect.TypeToken.get(LiveStatisticsData::class.java)) }
                // When there is no data or it does not decode, the caller still gets statistics
                // that carry only the liveID.
                completion?.onSuccess(stats ?: LiveStatisticsData(liveID = liveID))
            } else {
                completion?.onFailure(code, message)
            }
        }
    }

    override fun updateLiveInfo(liveInfo: LiveInfo, modifyFlagList: List<LiveInfo.ModifyFlag>, completion: CompletionHandler?) {
        // Flags are sent by rawValue, and the target live is the one in liveInfo, not the current
        // live.
        EngineBridge.invokeWithCompletion(kUpdateLiveInfo,
            mapOf("liveInfo" to liveInfoMap(liveInfo), "modifyFlagList" to modifyFlagList.map { it.rawValue }),
            completion, liveInfo.liveID)
    }

    override fun updateLiveMetaData(metaData: HashMap<String, String>, completion: CompletionHandler?) {
        // Metadata is always written to the current live.
        val liveID = _currentLive.value.liveID
        EngineBridge.invokeWithCompletion(kUpdateLiveMetaData, mapOf("liveID" to liveID, "metaData" to metaData), completion, liveID)
    }

    override fun queryMetaData(keys: List<String>, completion: MetaDataCompletionHandler) {
        val liveID = _currentLive.value.liveID
        EngineBridge.invokeWithResultHandler(kQueryMetaData, mapOf("liveID" to liveID, "keys" to keys), liveID) { code, message, data ->
            if (code != 0) {
                completion.onFailure(code, message)
            } else {
                val map = data?.let { EngineBridge.parseJSON(it) } ?: emptyMap()
                // Only string values survive. For example, {"a":"x","b":3} yields {"a":"x"}, and
                // missing data yields an empty map.
                completion.onSuccess(map.mapNotNull { (k, v) -> (v as? String)?.let { k to it } }.toMap())
            }
        }
    }

    /** Passes {"api": X, "params": {...}} through to the engine as call X. */
    override fun callExperimentalAPI(jsonStr: String, completion: ExperimentalAPICallback?) {
        // Unparseable input or a missing "api" returns without calling completion at all.
        val parsed = EngineBridge.parseJSON(jsonStr) ?: return
        val api = parsed["api"] as? String ?: return
        @Suppress("UNCHECKED_CAST")
        val params = parsed["params"] as? Map<String, Any?> ?: emptyMap()
        // Missing result data reaches the callback as "".
        EngineBridge.invokeWithResultHandler(api, params, _currentLive.value.liveID) { code, message, data ->
            completion?.onResult(code, message, data ?: "")
        }
    }

    override fun subscribeExperimentalEvent(event: String, callback: (String, String) -> Unit): SubscriptionToken =
        EngineBridge.subscribe(event) { id, json -> callback(id, json) }

    override fun unsubscribeExperimentalEvent(token: SubscriptionToken) {
        EngineBridge.unsubscribe(token)
    }

    override fun reset() {
        // Nothing is cleared here; the three values reset when the engine's "reset" state push
        // arrives.
        EngineBridge.invoke(kReset, emptyMap())
    }

    override fun addLiveListListener(listener: LiveListListener) {
        listeners.addListener(listener)
    }

    override fun removeLiveListListener(listener: LiveListListener) {
        listeners.removeListener(listener)
    }
}
