/*
 * Mirrors one live room's host connection state: the status, connected hosts, invitees, the
 * pending applicant, and a candidate list with its cursor. Connection events are forwarded to
 * CoHostListener instances. Construction subscribes to the module's event and state channels, then
 * applies a queryState snapshot. Both paths go through applyState, keyed on each entry's property.
 * Messages for other liveID values are ignored. Commands pass their arguments to the bridge with
 * this store's liveID and turn null strings into "".
 */
package io.trtc.tuikit.atomicxcore.impl.live

import com.google.gson.reflect.TypeToken
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.device.DeviceStatus
import io.trtc.tuikit.atomicxcore.api.live.CoHostLayoutTemplate
import io.trtc.tuikit.atomicxcore.api.live.CoHostListener
import io.trtc.tuikit.atomicxcore.api.live.CoHostState
import io.trtc.tuikit.atomicxcore.api.live.CoHostStatus
import io.trtc.tuikit.atomicxcore.api.live.CoHostStore
import io.trtc.tuikit.atomicxcore.api.live.Role
import io.trtc.tuikit.atomicxcore.api.live.SeatUserInfo
import io.trtc.tuikit.atomicxcore.api.live.SuspendStatus
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
import io.trtc.tuikit.atomicxcore.impl.common.ListModifyType
import io.trtc.tuikit.atomicxcore.impl.common.ListenerDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val kRequestHostConnection = "CoHostModule.requestHostConnection"
private const val kCancelHostConnection = "CoHostModule.cancelHostConnection"
private const val kAcceptHostConnection = "CoHostModule.acceptHostConnection"
private const val kRejectHostConnection = "CoHostModule.rejectHostConnection"
private const val kExitHostConnection = "CoHostModule.exitHostConnection"
private const val kGetCoHostCandidates = "CoHostModule.getCoHostCandidates"
private const val kMuteRemoteHostAudio = "CoHostModule.muteRemoteHostAudio"
private const val kQueryState = "CoHostModule.queryState"
private const val stateChannel = "CoHostModule.stateChanged"
private const val eventChannel = "CoHostModule.event"

internal class CoHostStoreImpl(private val liveID: String) : CoHostStore() {
    /**
     * Starts DISCONNECTED. reset restores the same value, and so does a status number that matches
     * no entry.
     */
    private val _coHostStatus = MutableStateFlow(CoHostStatus.DISCONNECTED)
    private val _connected = MutableStateFlow<List<SeatUserInfo>>(emptyList())
    private val _invitees = MutableStateFlow<List<SeatUserInfo>>(emptyList())
    /**
     * Null when there is no applicant. An empty or missing applicant map also yields null.
     */
    private val _applicant = MutableStateFlow<SeatUserInfo?>(null)
    /**
     * Stays "" until a candidatesCursor state entry arrives, and reset sets it back to "".
     */
    private val _candidatesCursor = MutableStateFlow("")
    private val _candidates = MutableStateFlow<List<SeatUserInfo>>(emptyList())

    override val coHostState = CoHostState(
        coHostStatus = _coHostStatus.asStateFlow(),
        connected = _connected.asStateFlow(),
        invitees = _invitees.asStateFlow(),
        applicant = _applicant.asStateFlow(),
        candidatesCursor = _candidatesCursor.asStateFlow(),
        candidates = _candidates.asStateFlow()
    )

    private val listeners = ListenerDispatcher<CoHostListener>()

    init {
        // The subscriptions come before the snapshot query, so state messages that follow the
        // query are also applied.
        EngineBridge.subscribeWeakly("CoHostModule.event", this, CoHostStoreImpl::onModuleEvent)
        EngineBridge.subscribeWeakly("CoHostModule.stateChanged", this, CoHostStoreImpl::onModuleStateChanged)
        queryState()
    }

    // Merges an incremental list update into the current list, matching items by the given key.
    private fun <T> applyListModify(
        current: List<T>,
        modifyType: Int,
        payload: List<T>,
        keyOf: (T) -> String
    ): List<T> = when (ListModifyType.fromValue(modifyType)) {
        // For current [A1, B1] and payload [B2, C1]: ADD gives [A1, B2, C1], REMOVE gives [A1],
        // and REPLACE gives [A1, B2]. FULL takes the payload and NONE keeps the current list.
        ListModifyType.FULL -> payload
        ListModifyType.ADD -> {
            // Insertion order keeps existing items in place and appends new keys. A later item
            // with the same key wins.
            val map = LinkedHashMap<String, T>()
            current.forEach { map[keyOf(it)] = it }
            payload.forEach { map[keyOf(it)] = it }
            map.values.toList()
        }
        ListModifyType.REMOVE -> {
            // Only the payload keys decide which items are dropped.
            val removeIds = payload.map(keyOf).toSet()
            current.filter { keyOf(it) !in removeIds }
        }
        ListModifyType.REPLACE -> {
            // Keys not already in current are ignored, so REPLACE never grows the list.
            val map = payload.associateBy(keyOf)
            current.map { map[keyOf(it)] ?: it }
        }
        ListModifyType.NONE -> current
    }

    private fun applyState(dict: Map<String, Any?>) {
        // Entries without a string property, or with an unknown one, are ignored.
        val property = dict["property"] as? String ?: return
        // A missing listModifyType is FULL, so a list entry without it replaces the whole list.
        val listModifyType = (dict["listModifyType"] as? Number)?.toInt() ?: ListModifyType.FULL.value
        when (property) {
            "coHostStatus" -> {
                // A missing status reads as DISCONNECTED, and so does a number that matches no
                // CoHostStatus entry.
                val raw = (dict["coHostStatus"] as? Number)?.toInt() ?: CoHostStatus.DISCONNECTED.value
                _coHostStatus.value = CoHostStatus.entries.firstOrNull { it.value == raw } ?: CoHostStatus.DISCONNECTED
            }
            "connected" -> {
                val items = mapToSeatUserInfoList(dict["connected"])
                // connected and candidates merge by userID.
                _connected.value = applyListModify(_connected.value, listModifyType, items) { it.userID }
            }
            "invitees" -> {
                val items = mapToSeatUserInfoList(dict["invitees"])
                // Invitees are matched by liveID, not userID. An invitee without a liveID gets the
                // key "", so under ADD all such entries collapse into one.
                _invitees.value = applyListModify(_invitees.value, listModifyType, items) { it.liveID }
            }
            "applicant" -> {
                // The applicant is replaced whole, not merged, and a non-map value also clears it.
                _applicant.value = mapToSeatUserInfoOrNull(dict["applicant"] as? Map<*, *>)
            }
            "candidatesCursor" -> {
                // A non-string cursor becomes "".
                _candidatesCursor.value = (dict["candidatesCursor"] as? String) ?: ""
            }
            "candidates" -> {
                val items = mapToSeatUserInfoList(dict["candidates"])
                _candidates.value = applyListModify(_candidates.value, listModifyType, items) { it.userID }
            }
            "reset" -> {
                // reset returns all six flows to their initial values.
                _coHostStatus.value = CoHostStatus.DISCONNECTED
                _connected.value = emptyList()
                _invitees.value = emptyList()
                _applicant.value = null
                _candidatesCursor.value = ""
                _candidates.value = emptyList()
            }
        }
    }

    /**
     * Missing strings become "", and a missing or unmatched role becomes GENERAL_USER. The allow
     * flags default to true, device statuses go through intToDeviceStatus, and a missing
     * userSuspendStatus becomes NONE.
     */
    private fun mapToSeatUserInfo(dict: Map<*, *>?): SeatUserInfo {
        if (dict == null) return SeatUserInfo()
        val role = (dict["role"] as? Number)?.toInt() ?: Role.GENERAL_USER.value
        val liveID = (dict["liveID"] as? String) ?: ""
        val userID = (dict["userID"] as? String) ?: ""
        val userName = (dict["userName"] as? String) ?: ""
        val avatarURL = (dict["avatarURL"] as? String) ?: ""
        val allowOpenMicrophone = (dict["allowOpenMicrophone"] as? Boolean) ?: true
        val allowOpenCamera = (dict["allowOpenCamera"] as? Boolean) ?: true
        val microphoneStatus = (dict["microphoneStatus"] as? Number)?.toInt()
        val cameraStatus = (dict["cameraStatus"] as? Number)?.toInt()
        val userSuspendStatus = (dict["userSuspendStatus"] as? Number)?.toInt() ?: SuspendStatus.NONE.value
        return SeatUserInfo(
            userID = userID,
            userName = userName,
            avatarURL = avatarURL,
            role = Role.entries.firstOrNull { it.value == role } ?: Role.GENERAL_USER,
            liveID = liveID,
            microphoneStatus = microphoneStatus.intToDeviceStatus(),
            allowOpenMicrophone = allowOpenMicrophone,
            cameraStatus = cameraStatus.intToDeviceStatus(),
            allowOpenCamera = allowOpenCamera,
            suspendStatus = SuspendStatus.parse(userSuspendStatus)
        )
    }

    /**
     * Null and unmatched values give OFF.
     */
    private fun Int?.intToDeviceStatus(): DeviceStatus = DeviceStatus.entries.firstOrNull { it.value == (this ?: DeviceStatus.OFF.value) } ?: DeviceStatus.OFF

    private fun mapToSeatUserInfoList(raw: Any?): List<SeatUserInfo> {
        if (raw == null) return emptyList()
        // Non-map elements become default SeatUserInfo entries rather than being dropped, so the
        // output has as many entries as the input list.
        if (raw is List<*>) return raw.map { mapToSeatUserInfo(it as? Map<*, *>) }
        return emptyList()
    }

    /**
     * Treats an empty map like a missing one and returns null, unlike mapToSeatUserInfo, which
     * returns a default object.
     */
    private fun mapToSeatUserInfoOrNull(dict: Map<*, *>?): SeatUserInfo? =
        if (dict != null && dict.isNotEmpty()) mapToSeatUserInfo(dict) else null

    private fun onModuleEvent(eventLiveID: String, json: String) {
        if (eventLiveID != liveID) return
        val dict = EngineBridge.parseJSON(json) ?: return
        // Unparsable payloads and messages without a string type are dropped.
        val type = dict["type"] as? String ?: return
        when (type) {
            "onCoHostRequestReceived" -> {
                val inviter = mapToSeatUserInfo(dict["inviter"] as? Map<*, *>)
                // A missing extensionInfo is passed as "".
                val extensionInfo = (dict["extensionInfo"] as? String) ?: ""
                listeners.notify { onCoHostRequestReceived(inviter, extensionInfo) }
            }
            "onCoHostRequestCancelled" -> {
                val inviter = mapToSeatUserInfo(dict["inviter"] as? Map<*, *>)
                // This is the only event that passes a nullable invitee: an empty or missing
                // invitee map arrives as null.
                val invitee = mapToSeatUserInfoOrNull(dict["invitee"] as? Map<*, *>)
                listeners.notify { onCoHostRequestCancelled(inviter, invitee) }
            }
            "onCoHostRequestTimeout" -> {
                val inviter = mapToSeatUserInfo(dict["inviter"] as? Map<*, *>)
                val invitee = mapToSeatUserInfo(dict["invitee"] as? Map<*, *>)
                listeners.notify { onCoHostRequestTimeout(inviter, invitee) }
            }
            "onCoHostRequestAccepted" -> {
                val invitee = mapToSeatUserInfo(dict["invitee"] as? Map<*, *>)
                listeners.notify { onCoHostRequestAccepted(invitee) }
            }
            "onCoHostRequestRejected" -> {
                val invitee = mapToSeatUserInfo(dict["invitee"] as? Map<*, *>)
                listeners.notify { onCoHostRequestRejected(invitee) }
            }
            "onCoHostUserJoined" -> {
                val userInfo = mapToSeatUserInfo(dict["userInfo"] as? Map<*, *>)
                listeners.notify { onCoHostUserJoined(userInfo) }
            }
            "onCoHostUserLeft" -> {
                val userInfo = mapToSeatUserInfo(dict["userInfo"] as? Map<*, *>)
                listeners.notify { onCoHostUserLeft(userInfo) }
            }
        }
    }

    private fun onModuleStateChanged(eventLiveID: String, json: String) {
        if (eventLiveID != liveID) return
        // Applies the entry only when the JSON parses; otherwise the state is left as it was.
        EngineBridge.parseJSON(json)?.let { applyState(it) }
    }

    private fun queryState() {
        val responseJson = EngineBridge.query("CoHostModule.queryState", emptyMap(), liveID) ?: return
        // A null result or unparsable list returns early, leaving the initial values.
        val list = EngineBridge.fromJson(responseJson, object : TypeToken<List<Map<String, Any?>>>() {}) ?: return
        list.forEach { applyState(it) }
    }

    override fun requestHostConnection(targetHostLiveID: String?, layoutTemplate: CoHostLayoutTemplate, timeout: Int, extraInfo: String?, completion: CompletionHandler?) {
        // layoutTemplate is sent as its value field. A null targetHostLiveID or extraInfo becomes
        // "".
        EngineBridge.invokeWithCompletion("CoHostModule.requestHostConnection", mapOf("targetHostLiveID" to (targetHostLiveID ?: ""), "layoutTemplate" to layoutTemplate.value, "timeout" to timeout, "extraInfo" to (extraInfo ?: "")), completion, liveID)
    }

    override fun cancelHostConnection(toHostLiveID: String?, completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion("CoHostModule.cancelHostConnection", mapOf("toHostLiveID" to (toHostLiveID ?: "")), completion, liveID)
    }

    override fun acceptHostConnection(fromHostLiveID: String?, completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion("CoHostModule.acceptHostConnection", mapOf("fromHostLiveID" to (fromHostLiveID ?: "")), completion, liveID)
    }

    override fun rejectHostConnection(fromHostLiveID: String?, completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion("CoHostModule.rejectHostConnection", mapOf("fromHostLiveID" to (fromHostLiveID ?: "")), completion, liveID)
    }

    override fun exitHostConnection(completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion("CoHostModule.exitHostConnection", emptyMap(), completion, liveID)
    }

    override fun muteRemoteHostAudio(liveID: String, isMuted: Boolean, completion: CompletionHandler?) {
        // The parameter liveID names the remote host and goes in the payload, while this.liveID
        // routes the call to this store's room.
        EngineBridge.invokeWithCompletion("CoHostModule.muteRemoteHostAudio", mapOf("liveID" to liveID, "isMuted" to isMuted), completion, this.liveID)
    }

    override fun getCoHostCandidates(cursor: String, completion: CompletionHandler?) {
        // This call writes no state itself: candidates and candidatesCursor change only when state
        // messages arrive.
        EngineBridge.invokeWithCompletion("CoHostModule.getCoHostCandidates", mapOf("cursor" to cursor), completion, liveID)
    }

    /**
     * Both methods forward to the dispatcher that onModuleEvent notifies.
     */
    override fun addCoHostListener(listener: CoHostListener?) { listeners.addListener(listener) }
    override fun removeCoHostListener(listener: CoHostListener?) { listeners.removeListener(listener) }

}
