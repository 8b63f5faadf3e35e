/*
 * Keeps a flow of live-summary statistics for one live ID in step with the engine. On construction
 * it subscribes to the state-change channel and then queries the current state once. Both paths
 * pass maps to applyState, which either rebuilds the summary from a nested map or resets it to
 * defaults.
 */
package io.trtc.tuikit.atomicxcore.impl.live

import com.google.gson.reflect.TypeToken
import io.trtc.tuikit.atomicxcore.api.live.LiveSummaryData
import io.trtc.tuikit.atomicxcore.api.live.LiveSummaryState
import io.trtc.tuikit.atomicxcore.api.live.LiveSummaryStore
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val stateChannel = "LiveSummaryModule.stateChanged"

private const val kQueryState = "LiveSummaryModule.queryState"

internal class LiveSummaryStoreImpl(private val liveID: String) : LiveSummaryStore() {

    private val _summaryData = MutableStateFlow(LiveSummaryData())
    override val liveSummaryState = LiveSummaryState(
        summaryData = _summaryData.asStateFlow()
    )

    init {
        // Subscribing before the initial query means a change pushed after the query is still
        // received.
        EngineBridge.subscribeWeakly(stateChannel, this, LiveSummaryStoreImpl::onModuleStateChanged)
        queryState()
    }

    private fun applyState(dict: Map<String, Any?>) {
        // A missing or non-string "property" ends the call, and unknown property names are
        // ignored. If "summaryData" is not a map, the summary falls back to all-zero defaults.
        when (dict["property"] as? String ?: return) {
            "summaryData" -> _summaryData.value = mapToLiveSummaryData(dict["summaryData"] as? Map<*, *>)
            "reset" -> _summaryData.value = LiveSummaryData()
        }
    }

    /**
     * Any missing or non-numeric field becomes 0. Numbers parsed from JSON usually arrive as
     * Double, so 1500.0 for totalViewers becomes 1500 and 12.7 truncates to 12.
     */
    private fun mapToLiveSummaryData(dict: Map<*, *>?): LiveSummaryData {
        if (dict == null) return LiveSummaryData()
        return LiveSummaryData(
            totalDuration = (dict["totalDuration"] as? Number)?.toLong() ?: 0L,
            totalViewers = (dict["totalViewers"] as? Number)?.toInt() ?: 0,
            totalGiftsSent = (dict["totalGiftsSent"] as? Number)?.toInt() ?: 0,
            totalGiftUniqueSenders = (dict["totalGiftUniqueSenders"] as? Number)?.toInt() ?: 0,
            totalGiftCoins = (dict["totalGiftCoins"] as? Number)?.toInt() ?: 0,
            totalLikesReceived = (dict["totalLikesReceived"] as? Number)?.toInt() ?: 0,
            totalMessageSent = (dict["totalMessageSent"] as? Number)?.toInt() ?: 0
        )
    }

    internal fun onModuleStateChanged(id: String, json: String) {
        // Updates for other live IDs and payloads that cannot be parsed are dropped, so the
        // current value stays as it was.
        if (id != liveID) return
        val dict = EngineBridge.parseJSON(json) ?: return
        applyState(dict)
    }

    private fun queryState() {
        // The result should be a JSON array of state maps, applied in order, so a later "reset"
        // overrides an earlier "summaryData". A null or unparsable result leaves the defaults in
        // place.
        val result = EngineBridge.query(kQueryState, emptyMap(), liveID) ?: return
        val list: List<Map<String, Any>>? =
            EngineBridge.fromJson(result, object : TypeToken<List<Map<String, Any>>>() {})
        if (list == null) return
        for (state in list) {
            applyState(state)
        }
    }
}
