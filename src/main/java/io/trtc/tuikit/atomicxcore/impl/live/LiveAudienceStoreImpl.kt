/*
 * Holds one live room's audience state as read-only flows: the audience list and count, the admin
 * list and the message-banned users. Audience events are forwarded to LiveAudienceListener
 * instances. It subscribes to the event and state channels, then applies a queryState snapshot,
 * and both routes go through applyState. applyState merges list entries by userID according to
 * listModifyType. Messages for other liveIDs are ignored. Commands send their arguments with
 * liveID to the bridge and turn null user IDs into "".
 */
package io.trtc.tuikit.atomicxcore.impl.live

import com.google.gson.reflect.TypeToken
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.live.LiveAudienceListener
import io.trtc.tuikit.atomicxcore.api.live.LiveAudienceState
import io.trtc.tuikit.atomicxcore.api.live.LiveAudienceStore
import io.trtc.tuikit.atomicxcore.api.live.LiveUserInfo
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
import io.trtc.tuikit.atomicxcore.impl.ai.CollectionCapacity
import io.trtc.tuikit.atomicxcore.impl.common.ListModifyType
import io.trtc.tuikit.atomicxcore.impl.common.ListenerDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val kQueryState = "LiveAudienceModule.queryState"
private const val kSetAdministrator = "LiveAudienceModule.setAdministrator"
private const val kRevokeAdministrator = "LiveAudienceModule.revokeAdministrator"
private const val kKickUserOutOfRoom = "LiveAudienceModule.kickUserOutOfRoom"
private const val kDisableSendMessage = "LiveAudienceModule.disableSendMessage"
private const val kFetchAudienceList = "LiveAudienceModule.fetchAudienceList"
private const val stateChannel = "LiveAudienceModule.stateChanged"
private const val eventChannel = "LiveAudienceModule.event"

class LiveAudienceStoreImpl(private val liveID: String) : LiveAudienceStore() {

    private val _audienceList = MutableStateFlow<List<LiveUserInfo>>(emptyList())
    /**
     * Set only from audienceCount entries, independent of the audience list's length; reset sets
     * it to 0.
     */
    private val _audienceCount = MutableStateFlow(0)
    private val _adminList = MutableStateFlow<List<LiveUserInfo>>(emptyList())
    private val _messageBannedUserList = MutableStateFlow<List<LiveUserInfo>>(emptyList())

    override val liveAudienceState = LiveAudienceState(
        audienceList = _audienceList.asStateFlow(),
        audienceCount = _audienceCount.asStateFlow(),
        adminList = _adminList.asStateFlow(),
        messageBannedUserList = _messageBannedUserList.asStateFlow()
    )

    private val listeners = ListenerDispatcher<LiveAudienceListener>()

    init {
        // Subscribing before the query means state messages that follow the snapshot are applied
        // as well.
        EngineBridge.subscribeWeakly("LiveAudienceModule.event", this, LiveAudienceStoreImpl::onModuleEvent)
        EngineBridge.subscribeWeakly("LiveAudienceModule.stateChanged", this, LiveAudienceStoreImpl::onModuleStateChanged)
        queryState()
    }

    // Merges an incremental list update into the current list, matching entries by key.
    private fun <T> applyListModify(
        current: List<T>,
        modifyType: Int,
        items: List<T>,
        keyOf: (T) -> String,
    ): List<T> {
        // For current [A1, B1] and items [B2, C1]: ADD gives [A1, B2, C1], REMOVE gives [A1], and
        // REPLACE gives [A1, B2]. FULL takes the items and NONE keeps the current list.
        return when (ListModifyType.fromValue(modifyType)) {
            ListModifyType.FULL -> items
            ListModifyType.ADD -> {
                // Insertion order keeps existing entries in place, and items with new keys are
                // appended at the end.
                val merged = LinkedHashMap<String, T>()
                for (item in current) {
                    merged[keyOf(item)] = item
                }
                for (item in items) {
                    merged[keyOf(item)] = item
                }
                merged.values.toList()
            }
            ListModifyType.REMOVE -> {
                // Only the keys of the incoming items are compared.
                val removeKeys = items.map { keyOf(it) }.toSet()
                current.filterNot { removeKeys.contains(keyOf(it)) }
            }
            ListModifyType.REPLACE -> {
                // The map is presized through CollectionCapacity. As with ADD, a later item with
                // the same key wins, and keys absent from current are never added.
                val replacements = LinkedHashMap<String, T>(CollectionCapacity.computeMapCapacity(items, 10, 16))
                for (item in items) {
                    replacements[keyOf(item)] = item
                }
                current.map { item -> replacements[keyOf(item)] ?: item }
            }
            ListModifyType.NONE -> current
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun applyState(dict: Map<String, Any?>) {
        // Entries without a string property, and unknown properties, change nothing.
        val property = dict["property"] as? String ?: return
        // A missing or non-numeric listModifyType falls back to FULL, so a list update without that
        // field is still applied as that modify type.
        val modifyType = (dict["listModifyType"] as? Number)?.toInt() ?: ListModifyType.FULL.value
        // audienceCount takes a plain number and becomes 0 when missing. The three lists each
        // merge by userID.
        when (property) {
            "reset" -> {
                // reset clears the three lists and the count together.
                _audienceList.value = emptyList()
                _audienceCount.value = 0
                _adminList.value = emptyList()
                _messageBannedUserList.value = emptyList()
            }
            "audienceCount" -> _audienceCount.value = (dict["audienceCount"] as? Number)?.toInt() ?: 0
            "audienceList" -> {
                val newItems = mapToLiveUserInfoList(dict["audienceList"])
                _audienceList.value = applyListModify(_audienceList.value, modifyType, newItems) { it.userID }
            }
            "adminList" -> {
                val newItems = mapToLiveUserInfoList(dict["adminList"])
                _adminList.value = applyListModify(_adminList.value, modifyType, newItems) { it.userID }
            }
            "messageBannedUserList" -> {
                val newItems = mapToLiveUserInfoList(dict["messageBannedUserList"])
                _messageBannedUserList.value = applyListModify(_messageBannedUserList.value, modifyType, newItems) { it.userID }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun mapToLiveUserInfoList(raw: Any?): List<LiveUserInfo> {
        if (raw == null) return emptyList()
        // Non-map elements are dropped, and a raw value that is not a list yields an empty list.
        return (raw as? List<*>)?.mapNotNull { (it as? Map<String, Any?>)?.let { m -> liveUserInfoFromMap(m) } } ?: emptyList()
    }

    @Suppress("UNCHECKED_CAST")
    fun onModuleEvent(id: String, json: String) {
        // Messages for other rooms, unparsable JSON and unknown types notify no one.
        if (id != liveID) return
        val dict = EngineBridge.parseJSON(json) ?: return
        when (dict["type"] as? String) {
            "onAudienceJoined" -> {
                // A missing or non-map user field gives a default LiveUserInfo. Every branch
                // notifies all registered listeners with the same decoded object.
                val audience = liveUserInfoFromMap(dict["audience"] as? Map<String, Any?>)
                listeners.notify { onAudienceJoined(audience) }
            }
            "onAudienceLeft" -> {
                val audience = liveUserInfoFromMap(dict["audience"] as? Map<String, Any?>)
                listeners.notify { onAudienceLeft(audience) }
            }
            "onAdminLeft" -> {
                val admin = liveUserInfoFromMap(dict["admin"] as? Map<String, Any?>)
                listeners.notify { onAdminLeft(admin) }
            }
            "onOwnerLeft" -> {
                val owner = liveUserInfoFromMap(dict["owner"] as? Map<String, Any?>)
                listeners.notify { onOwnerLeft(owner) }
            }
            "onOwnerJoined" -> {
                val owner = liveUserInfoFromMap(dict["owner"] as? Map<String, Any?>)
                listeners.notify { onOwnerJoined(owner) }
            }
            "onAdminJoined" -> {
                val admin = liveUserInfoFromMap(dict["admin"] as? Map<String, Any?>)
                listeners.notify { onAdminJoined(admin) }
            }
            "onAudienceMessageDisabled" -> {
                val audience = liveUserInfoFromMap(dict["audience"] as? Map<String, Any?>)
                // isDisable defaults to false when missing.
                val isDisable = dict["isDisable"] as? Boolean ?: false
                listeners.notify { onAudienceMessageDisabled(audience, isDisable) }
            }
        }
    }

    fun onModuleStateChanged(id: String, json: String) {
        if (id != liveID) return
        val dict = EngineBridge.parseJSON(json) ?: return
        applyState(dict)
    }

    private fun queryState() {
        val result = EngineBridge.query("LiveAudienceModule.queryState", emptyMap(), liveID) ?: return
        val type = object : TypeToken<List<Map<String, Any?>>>() {}
        // A null result or unparsable list returns early, leaving the empty defaults.
        val items = EngineBridge.fromJson<List<Map<String, Any?>>>(result, type) ?: return
        for (item in items) {
            // Entries are applied in order, so later entries for the same property build on
            // earlier ones.
            applyState(item)
        }
    }

    override fun addLiveAudienceListener(listener: LiveAudienceListener) {
        listeners.addListener(listener)
    }

    override fun removeLiveAudienceListener(listener: LiveAudienceListener) {
        listeners.removeListener(listener)
    }

    override fun fetchAudienceList(completion: CompletionHandler?) {
        // This call writes no state itself; the audience list changes only through state messages.
        EngineBridge.invokeWithCompletion("LiveAudienceModule.fetchAudienceList", emptyMap(), completion, liveID)
    }

    override fun setAdministrator(userID: String?, completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion("LiveAudienceModule.setAdministrator", mapOf("userID" to (userID ?: "")), completion, liveID)
    }

    override fun revokeAdministrator(userID: String?, completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion("LiveAudienceModule.revokeAdministrator", mapOf("userID" to (userID ?: "")), completion, liveID)
    }

    override fun disableSendMessage(userID: String?, isDisable: Boolean, completion: CompletionHandler?) {
        // isDisable passes through unchanged, and a null userID becomes "".
        EngineBridge.invokeWithCompletion("LiveAudienceModule.disableSendMessage", mapOf("userID" to (userID ?: ""), "isDisable" to isDisable), completion, liveID)
    }

    override fun kickUserOutOfRoom(userID: String?, completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion("LiveAudienceModule.kickUserOutOfRoom", mapOf("userID" to (userID ?: "")), completion, liveID)
    }
}
