/*
 * Exposes one live room's total like count as a read-only flow and relays received-like events to
 * LikeListener instances. It subscribes to the like event and state channels, then applies a
 * queryState snapshot, and both paths end in applyState. Messages whose id is not this liveID are
 * dropped.
 */
package io.trtc.tuikit.atomicxcore.impl.live

import com.google.gson.reflect.TypeToken
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.live.LikeListener
import io.trtc.tuikit.atomicxcore.api.live.LikeState
import io.trtc.tuikit.atomicxcore.api.live.LikeStore
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
import io.trtc.tuikit.atomicxcore.impl.common.ListenerDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val kQueryState = "LikeModule.queryState"
private const val kSendLike = "LikeModule.sendLike"
private const val stateChannel = "LikeModule.stateChanged"
private const val eventChannel = "LikeModule.event"

class LikeStoreImpl (private val liveID: String) : LikeStore() {

    private val _totalLikeCount = MutableStateFlow(0L)
    override val likeState = LikeState(totalLikeCount = _totalLikeCount.asStateFlow())

    private val listeners = ListenerDispatcher<LikeListener>()

    init {
        EngineBridge.subscribeWeakly(eventChannel, this) { self, id, json -> self.onModuleEvent(id, json) }
        EngineBridge.subscribeWeakly(stateChannel, this) { self, id, json -> self.onModuleStateChanged(id, json) }
        queryState()
    }

    private fun applyState(dict: Map<String, Any?>) {
        // Only reset and totalLikeCount are handled. A non-numeric count is stored as 0, and any
        // other property is ignored.
        when (dict["property"] as? String) {
            "reset" -> _totalLikeCount.value = 0L
            "totalLikeCount" -> _totalLikeCount.value = (dict["totalLikeCount"] as? Number)?.toLong() ?: 0L
        }
    }

    internal fun onModuleEvent(id: String, json: String) {
        if (id != liveID) return
        val dict = EngineBridge.parseJSON(json) ?: return
        val type = dict["type"] as? String ?: return
        when (type) {
            "onReceiveLikesMessage" -> {
                // Takes liveID from the payload, which is "" if absent.
                val eventLiveID = dict["liveID"] as? String ?: ""
                // A missing count is reported as 0, and a null or non-map sender gives a default
                // LiveUserInfo.
                val totalLikesReceived = (dict["totalLikesReceived"] as? Number)?.toLong() ?: 0L
                val sender = liveUserInfoFromMap(dict["sender"] as? Map<*, *>)
                listeners.notify { onReceiveLikesMessage(eventLiveID, totalLikesReceived, sender) }
            }
            else -> Unit
        }
    }

    internal fun onModuleStateChanged(id: String, json: String) {
        if (id != liveID) return
        val dict = EngineBridge.parseJSON(json) ?: return
        applyState(dict)
    }

    private fun queryState() {
        // A null result or unparsable list returns early and keeps the count at its current value.
        val result = EngineBridge.query(kQueryState, emptyMap<String, Any?>(), id = liveID) ?: return
        val list: List<Map<String, Any?>> =
            EngineBridge.fromJson(result, object : TypeToken<List<Map<String, Any?>>>() {}) ?: return
        list.forEach { applyState(it) }
    }

    // MARK: - LikeStore interface

    override fun addLikeListener(listener: LikeListener) {
        listeners.addListener(listener)
    }

    override fun removeLikeListener(listener: LikeListener) {
        listeners.removeListener(listener)
    }

    override fun sendLike(count: Int, completion: CompletionHandler?) {
        val payload: Map<String, Any?> = mapOf("count" to count)
        // count is sent unchanged, and the completion handler goes to the bridge as given.
        EngineBridge.invokeWithCompletion(kSendLike, payload, completion, id = liveID)
    }
}
