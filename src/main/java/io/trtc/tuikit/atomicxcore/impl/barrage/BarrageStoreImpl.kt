/*
 * Keeps a per-room copy of message state held by the engine, and forwards send and disable
 * requests to it. On construction it subscribes weakly to a state channel and an event channel,
 * then pulls a snapshot. Both the pushed updates and the snapshot go through applyState, which
 * writes the message-list and disable-flag flows. List updates name a modify type so changes can
 * be incremental, with messages matched by sequence. Custom-message events go out on a bounded
 * shared flow, and outgoing calls are sent to EngineBridge as maps tagged with liveID.
 */
package io.trtc.tuikit.atomicxcore.impl.barrage

import com.google.gson.reflect.TypeToken
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.barrage.Barrage
import io.trtc.tuikit.atomicxcore.api.barrage.BarrageState
import io.trtc.tuikit.atomicxcore.api.barrage.BarrageStore
import io.trtc.tuikit.atomicxcore.api.barrage.BarrageType
import io.trtc.tuikit.atomicxcore.api.barrage.CustomMessageEvent
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
import io.trtc.tuikit.atomicxcore.impl.common.ListModifyType
import io.trtc.tuikit.atomicxcore.impl.live.liveUserInfoFromMap
import io.trtc.tuikit.atomicxcore.impl.live.toMap
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * These method and channel names are passed to EngineBridge. The two channels are shared, so each
 * handler drops callbacks whose id is not this store's liveID.
 */
private const val kQueryState = "BarrageModule.queryState"
private const val kSendTextMessage = "BarrageModule.sendTextMessage"
private const val kSendCustomMessage = "BarrageModule.sendCustomMessage"
private const val kAppendLocalTip = "BarrageModule.appendLocalTip"
private const val kSetMessageDisable = "BarrageModule.setMessageDisable"
private const val stateChannel = "BarrageModule.stateChanged"
private const val eventChannel = "BarrageModule.event"

internal class BarrageStoreImpl(private val liveID: String) : BarrageStore() {

    private val _messageList = MutableStateFlow<List<Barrage>>(emptyList())
    private val _isMessageDisable = MutableStateFlow(false)

    override val barrageState = BarrageState(
        messageList = _messageList.asStateFlow(),
        isMessageDisable = _isMessageDisable.asStateFlow()
    )

    /**
     * Replay is zero, so events emitted while nothing collects are lost. With 16 extra slots and
     * DROP_OLDEST, tryEmit never suspends, and a slow collector loses the oldest pending events
     * first.
     */
    private val _customMessageEvent = MutableSharedFlow<CustomMessageEvent>(
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    override val customMessageEvent: SharedFlow<CustomMessageEvent> = _customMessageEvent.asSharedFlow()

    init {
        EngineBridge.subscribeWeakly(eventChannel, this, BarrageStoreImpl::onModuleEvent)
        EngineBridge.subscribeWeakly(stateChannel, this, BarrageStoreImpl::onModuleStateChanged)
        // Subscribing before the snapshot query means changes made after the query still arrive
        // through the channels.
        queryState()
    }

    // Applies an incremental list change, matching entries by the key from keyOf
    private fun <T> applyListModify(
        current: List<T>, modifyType: Int, payload: List<T>, keyOf: (T) -> String
    ): List<T> {
        // ADD appends without removing duplicates. REPLACE only swaps entries whose key already
        // exists, and payload keys not found are ignored. For example, with current sequences
        // [1,2,3], REMOVE [2] gives [1,3], while REPLACE [2',9] gives [1,2',3]. If the payload
        // repeats a key, associateBy keeps the last one.
        return when (ListModifyType.fromValue(modifyType)) {
            ListModifyType.FULL -> payload
            ListModifyType.ADD -> current + payload
            ListModifyType.REMOVE -> {
                val removeKeys = payload.map(keyOf).toSet()
                current.filterNot { keyOf(it) in removeKeys }
            }
            ListModifyType.REPLACE -> {
                val replacementMap = payload.associateBy(keyOf)
                current.map { replacementMap[keyOf(it)] ?: it }
            }
            ListModifyType.NONE -> current
        }
    }

    private fun applyState(dict: Map<String, Any?>) {
        val property = dict["property"] as? String ?: return
        // Updates without a numeric listModifyType count as FULL, so the payload replaces the
        // whole list.
        val listModifyType = (dict["listModifyType"] as? Number)?.toInt() ?: ListModifyType.FULL.value

        // Unknown properties are ignored. A missing or non-Boolean isMessageDisable value reads as
        // false, and "reset" restores both flows to their initial values.
        when (property) {
            "messageList" -> {
                val items = mapToBarrageList(dict["messageList"])
                // Messages are keyed by sequence, so any messages whose sequence was missing all
                // parse to 0 and share one key.
                _messageList.value = applyListModify(_messageList.value, listModifyType, items) { it.sequence.toString() }
            }
            "isMessageDisable" -> _isMessageDisable.value = dict["isMessageDisable"] as? Boolean ?: false
            "reset" -> {
                _messageList.value = emptyList()
                _isMessageDisable.value = false
            }
        }
    }

    private fun barrageToMap(message: Barrage): Map<String, Any?> {
        return mapOf(
            "liveID" to message.liveID,
            "sender" to message.sender.toMap(),
            "sequence" to message.sequence,
            "timestampInSecond" to message.timestampInSecond,
            "messageType" to message.messageType.value,
            "textContent" to message.textContent,
            "extensionInfo" to message.extensionInfo,
            "businessID" to message.businessID,
            "data" to message.data
        )
    }

    @Suppress("UNCHECKED_CAST")
    private fun mapToBarrage(dict: Map<String, Any?>?): Barrage {
        // A null map yields a default Barrage rather than failing.
        if (dict == null) return Barrage()
        // A missing or unmatched messageType falls back to TEXT.
        val typeValue = (dict["messageType"] as? Number)?.toInt() ?: BarrageType.TEXT.value
        return Barrage(
            liveID = dict["liveID"] as? String ?: "",
            sender = liveUserInfoFromMap(dict["sender"] as? Map<String, Any?>),
            sequence = (dict["sequence"] as? Number)?.toLong() ?: 0,
            timestampInSecond = (dict["timestampInSecond"] as? Number)?.toLong() ?: 0,
            messageType = BarrageType.entries.find { it.value == typeValue } ?: BarrageType.TEXT,
            textContent = dict["textContent"] as? String ?: "",
            extensionInfo = (dict["extensionInfo"] as? Map<String, String>) ?: emptyMap(),
            businessID = dict["businessID"] as? String ?: "",
            data = dict["data"] as? String ?: ""
        )
    }

    @Suppress("UNCHECKED_CAST")
    private fun mapToBarrageList(raw: Any?): List<Barrage> {
        if (raw == null) return emptyList()
        // A non-list value gives an empty list. mapToBarrage never returns null, so mapNotNull
        // keeps every element, and non-map elements become default Barrage objects.
        return ((raw as? List<*>) ?: return emptyList()).mapNotNull { mapToBarrage(it as? Map<String, Any?>) }
    }

    @Suppress("UNCHECKED_CAST")
    internal fun onModuleEvent(id: String, json: String) {
        if (id != liveID) return
        // JSON that cannot be parsed is dropped silently, and event types other than
        // onCustomMessageReceived are ignored.
        val dict = EngineBridge.parseJSON(json) ?: return
        when (dict["type"] as? String) {
            "onCustomMessageReceived" -> {
                val barrage = mapToBarrage(dict["barrage"] as? Map<String, Any?>)
                _customMessageEvent.tryEmit(CustomMessageEvent.CustomMessageReceived(barrage = barrage))
            }
        }
    }

    internal fun onModuleStateChanged(id: String, json: String) {
        if (id != liveID) return
        val dict = EngineBridge.parseJSON(json) ?: return
        applyState(dict)
    }

    private fun queryState() {
        // The reply is a JSON array of state dicts, applied in order as if pushed. A null reply or
        // parse result leaves the initial empty list and false flag.
        val json = EngineBridge.query(kQueryState, emptyMap(), liveID) ?: return
        val list: List<Map<String, Any?>>? =
            EngineBridge.fromJson(json, object : TypeToken<List<Map<String, Any?>>>() {})
        list?.forEach { dict ->
            applyState(dict)
        }
    }

    override fun appendLocalTip(message: Barrage) {
        // A null completion means the caller gets no result for the tip. Any list change comes
        // back through the state channel.
        EngineBridge.invokeWithCompletion(
            kAppendLocalTip, mutableMapOf<String, Any?>("message" to barrageToMap(message)),
            null, liveID
        )
    }

    override fun sendCustomMessage(businessID: String?, data: String?, completion: CompletionHandler?) {
        // Null businessID or data is sent as an empty string.
        EngineBridge.invokeWithCompletion(
            kSendCustomMessage, mutableMapOf<String, Any?>("businessID" to (businessID ?: ""), "data" to (data ?: "")),
            completion, liveID
        )
    }

    override fun sendTextMessage(textContent: String?, extensionInfo: Map<String, String>?, completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion(
            kSendTextMessage,
            mutableMapOf<String, Any?>(
                "textContent" to (textContent ?: ""),
                "extensionInfo" to (extensionInfo ?: emptyMap<String, String>())
            ),
            completion, liveID
        )
    }

    override fun setMessageDisable(disable: Boolean, completion: CompletionHandler?) {
        // The local disable flag is not changed here. It only changes when a state update comes
        // back through applyState.
        EngineBridge.invokeWithCompletion(kSetMessageDisable, mapOf("disable" to disable), completion, liveID)
    }
}
