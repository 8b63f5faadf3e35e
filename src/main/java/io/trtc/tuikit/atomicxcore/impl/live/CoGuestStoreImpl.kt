/*
 * Tracks one live room's co-guest state: connected seat users plus invitee, applicant and
 * candidate user lists. It routes co-guest events to separate host and guest listener sets. It
 * subscribes to the module's event and state channels through the engine bridge, then applies a
 * queryState snapshot. Both paths feed applyState, which merges list updates by userID according
 * to listModifyType. Incoming messages for another liveID are ignored. Each command packs its
 * arguments into a map, turns null strings into "", and passes the completion handler to the
 * bridge.
 */
package io.trtc.tuikit.atomicxcore.impl.live

import com.google.gson.reflect.TypeToken
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.device.DeviceStatus
import io.trtc.tuikit.atomicxcore.api.live.CoGuestLayoutTemplate
import io.trtc.tuikit.atomicxcore.api.live.CoGuestState
import io.trtc.tuikit.atomicxcore.api.live.CoGuestStore
import io.trtc.tuikit.atomicxcore.api.live.GuestListener
import io.trtc.tuikit.atomicxcore.api.live.HostListener
import io.trtc.tuikit.atomicxcore.api.live.LiveUserInfo
import io.trtc.tuikit.atomicxcore.api.live.NoResponseReason
import io.trtc.tuikit.atomicxcore.api.live.Role
import io.trtc.tuikit.atomicxcore.api.live.SeatUserInfo
import io.trtc.tuikit.atomicxcore.api.live.SuspendStatus
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
import io.trtc.tuikit.atomicxcore.impl.common.ListModifyType
import io.trtc.tuikit.atomicxcore.impl.common.ListenerDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val kApplyForSeat       = "CoGuestModule.applyForSeat"
private const val kCancelApplication  = "CoGuestModule.cancelApplication"
private const val kAcceptApplication  = "CoGuestModule.acceptApplication"
private const val kRejectApplication  = "CoGuestModule.rejectApplication"
private const val kInviteToSeat       = "CoGuestModule.inviteToSeat"
private const val kCancelInvitation   = "CoGuestModule.cancelInvitation"
private const val kAcceptInvitation   = "CoGuestModule.acceptInvitation"
private const val kRejectInvitation   = "CoGuestModule.rejectInvitation"
private const val kQueryState         = "CoGuestModule.queryState"
private const val kDisconnect         = "CoGuestModule.disconnect"
private const val kSetLayoutTemplate  = "CoGuestModule.setLayoutTemplate"
private const val stateChannel        = "CoGuestModule.stateChanged"
private const val eventChannel        = "CoGuestModule.event"

/**
 * CoGuestStore implementation.
 */
internal class CoGuestStoreImpl(private val liveID: String) : CoGuestStore() {

    /**
     * Holds seat users for the connected list, while the other three lists hold the LiveUserInfo
     * type.
     */
    private val _connected = MutableStateFlow<List<SeatUserInfo>>(emptyList())
    private val _invitees = MutableStateFlow<List<LiveUserInfo>>(emptyList())
    private val _applicants = MutableStateFlow<List<LiveUserInfo>>(emptyList())
    private val _candidates = MutableStateFlow<List<LiveUserInfo>>(emptyList())

    /**
     * Read-only views; only applyState writes the backing flows.
     */
    override val coGuestState = CoGuestState(
        connected = _connected.asStateFlow(),
        invitees = _invitees.asStateFlow(),
        applicants = _applicants.asStateFlow(),
        candidates = _candidates.asStateFlow()
    )

    /**
     * Each event type goes to exactly one of these dispatchers, host-side or guest-side, as chosen
     * in onModuleEvent.
     */
    private val hostListeners = ListenerDispatcher<HostListener>()
    private val guestListeners = ListenerDispatcher<GuestListener>()

    init {
        // The bridge hands the store back as self, and the lambda calls the handler through that
        // parameter.
        EngineBridge.subscribeWeakly("CoGuestModule.event", this) { self, eventLiveID, payload ->
            self.onModuleEvent(eventLiveID, payload)
        }
        EngineBridge.subscribeWeakly("CoGuestModule.stateChanged", this) { self, eventLiveID, payload ->
            self.onModuleStateChanged(eventLiveID, payload)
        }
        // Runs after both subscriptions, so the snapshot and any later state messages both go
        // through applyState. A null query result or an unparsable list leaves all four lists
        // empty.
        queryState()
    }

    /**
     * Apply incremental `listModifyType` list update.
     */
    private fun <T> applyListModify(
        current: List<T>,
        modifyType: Int,
        payload: List<T>,
        keyOf: (T) -> String
    ): List<T> = when (ListModifyType.fromValue(modifyType)) {
        // For current [A1, B1] and payload [B2, C1] keyed A, B, C: ADD gives [A1, B2, C1] and
        // REMOVE gives [A1]. REPLACE gives [A1, B2] because C was not present. FULL returns the
        // payload and NONE returns the current list.
        ListModifyType.FULL -> payload
        ListModifyType.ADD -> {
            // The map is insertion-ordered, so a payload item with an existing key replaces that
            // item in its old position and new keys are appended.
            val merged = LinkedHashMap<String, T>()
            current.forEach { merged[keyOf(it)] = it }
            payload.forEach { merged[keyOf(it)] = it }
            merged.values.toList()
        }
        ListModifyType.REMOVE -> {
            // Only the keys of the payload items are used; their other fields are ignored.
            val removeKeys = payload.map(keyOf).toSet()
            current.filterNot { keyOf(it) in removeKeys }
        }
        ListModifyType.REPLACE -> {
            val patchByKey = payload.associateBy(keyOf)
            current.map { patchByKey[keyOf(it)] ?: it }
        }
        ListModifyType.NONE -> current
    }

    private fun applyState(dict: Map<String, Any?>) {
        // Entries lacking a string property, and properties not listed below, change nothing.
        val property = dict["property"] as? String ?: return
        // A missing or non-numeric listModifyType is passed on as FULL.
        val modifyType = (dict["listModifyType"] as? Number)?.toInt() ?: ListModifyType.FULL.value
        when (property) {
            "connected" -> {
                // All four lists merge by userID. Connected entries that were not maps decode to a
                // default SeatUserInfo with userID "", so under ADD several such entries collapse
                // into one.
                _connected.value = applyListModify(
                    _connected.value,
                    modifyType,
                    mapToSeatUserInfoList(dict["connected"])
                ) { it.userID }
            }
            "invitees" -> {
                _invitees.value = applyListModify(
                    _invitees.value,
                    modifyType,
                    mapToLiveUserInfoList(dict["invitees"])
                ) { it.userID }
            }
            "applicants" -> {
                _applicants.value = applyListModify(
                    _applicants.value,
                    modifyType,
                    mapToLiveUserInfoList(dict["applicants"])
                ) { it.userID }
            }
            "candidates" -> {
                _candidates.value = applyListModify(
                    _candidates.value,
                    modifyType,
                    mapToLiveUserInfoList(dict["candidates"])
                ) { it.userID }
            }
            "reset" -> {
                // reset empties all four lists together.
                _connected.value = emptyList()
                _invitees.value = emptyList()
                _applicants.value = emptyList()
                _candidates.value = emptyList()
            }
        }
    }

    /**
     * Null or unmatched values fall back to OFF.
     */
    private fun intToDeviceStatus(value: Int?): DeviceStatus =
        DeviceStatus.entries.firstOrNull { it.value == (value ?: DeviceStatus.OFF.value) }
            ?: DeviceStatus.OFF

    /**
     * Null or unmatched values fall back to TIMEOUT, so a message without a reason reports a
     * timeout.
     */
    private fun intToNoResponseReason(value: Int?): NoResponseReason =
        NoResponseReason.entries.firstOrNull { it.value == (value ?: NoResponseReason.TIMEOUT.value) }
            ?: NoResponseReason.TIMEOUT

    private fun mapToLiveUserInfoList(raw: Any?): List<LiveUserInfo> {
        if (raw == null) return emptyList()
        // Entries that are not maps are dropped. A raw value that is not a list yields an empty
        // list.
        return (raw as? List<*>)?.mapNotNull { (it as? Map<String, Any?>)?.let { m -> liveUserInfoFromMap(m) } }
            ?: emptyList()
    }

    /**
     * Decodes a seat user with these defaults: "" for strings, GENERAL_USER for a missing or
     * unmatched role, OFF for device statuses, true for both allow flags, and NONE for a missing
     * userSuspendStatus. A null map gives SeatUserInfo().
     */
    private fun mapToSeatUserInfo(dict: Map<*, *>?): SeatUserInfo {
        if (dict == null) return SeatUserInfo()
        val roleValue = (dict["role"] as? Number)?.toInt() ?: Role.GENERAL_USER.value
        return SeatUserInfo(
            userID = dict["userID"] as? String ?: "",
            userName = dict["userName"] as? String ?: "",
            avatarURL = dict["avatarURL"] as? String ?: "",
            role = Role.entries.firstOrNull { it.value == roleValue } ?: Role.GENERAL_USER,
            liveID = dict["liveID"] as? String ?: "",
            microphoneStatus = intToDeviceStatus((dict["microphoneStatus"] as? Number)?.toInt()),
            allowOpenMicrophone = dict["allowOpenMicrophone"] as? Boolean ?: true,
            cameraStatus = intToDeviceStatus((dict["cameraStatus"] as? Number)?.toInt()),
            allowOpenCamera = dict["allowOpenCamera"] as? Boolean ?: true,
            suspendStatus = SuspendStatus.parse((dict["userSuspendStatus"] as? Number)?.toInt() ?: SuspendStatus.NONE.value)
        )
    }

    private fun mapToSeatUserInfoList(raw: Any?): List<SeatUserInfo> {
        if (raw == null) return emptyList()
        // Unlike mapToLiveUserInfoList, this keeps non-map elements as default entries, because
        // the null cast goes through mapToSeatUserInfo's null branch; a list of two maps and one
        // string yields three entries.
        return (raw as? List<*>)?.map { mapToSeatUserInfo(it as? Map<*, *>) } ?: emptyList()
    }

    /**
     * Events for another liveID, unparsable payloads and messages without a string type are
     * discarded before any listener runs.
     */
    internal fun onModuleEvent(eventLiveID: String, payload: String) {
        if (eventLiveID != this.liveID) return
        val map = EngineBridge.parseJSON(payload) ?: return
        val event = map["type"] as? String ?: return
        when (event) {
            "onHostInvitationReceived" -> {
                // Invitation received and cancelled go to guest listeners. A missing hostUser
                // decodes to a default LiveUserInfo.
                val hostUser = liveUserInfoFromMap(map["hostUser"] as? Map<String, Any?>)
                guestListeners.notify { onHostInvitationReceived(hostUser) }
            }
            "onHostInvitationCancelled" -> {
                val hostUser = liveUserInfoFromMap(map["hostUser"] as? Map<String, Any?>)
                guestListeners.notify { onHostInvitationCancelled(hostUser) }
            }
            "onHostInvitationResponded" -> {
                // isAccept defaults to false when missing, so a response without it reaches
                // listeners as not accepted.
                val isAccept = map["isAccept"] as? Boolean ?: false
                val guestUser = liveUserInfoFromMap(map["guestUser"] as? Map<String, Any?>)
                hostListeners.notify { onHostInvitationResponded(isAccept, guestUser) }
            }
            "onGuestApplicationReceived" -> {
                val guestUser = liveUserInfoFromMap(map["guestUser"] as? Map<String, Any?>)
                hostListeners.notify { onGuestApplicationReceived(guestUser) }
            }
            "onGuestApplicationCancelled" -> {
                val guestUser = liveUserInfoFromMap(map["guestUser"] as? Map<String, Any?>)
                hostListeners.notify { onGuestApplicationCancelled(guestUser) }
            }
            "onGuestApplicationResponded" -> {
                val isAccept = map["isAccept"] as? Boolean ?: false
                val hostUser = liveUserInfoFromMap(map["hostUser"] as? Map<String, Any?>)
                guestListeners.notify { onGuestApplicationResponded(isAccept, hostUser) }
            }
            "onGuestApplicationProcessedByOtherHost" -> {
                val guestUser = liveUserInfoFromMap(map["guestUser"] as? Map<String, Any?>)
                val hostUser = liveUserInfoFromMap(map["hostUser"] as? Map<String, Any?>)
                hostListeners.notify { onGuestApplicationProcessedByOtherHost(guestUser, hostUser) }
            }
            "onKickedOffSeat" -> {
                // A missing seatIndex is reported as 0.
                val seatIndex = (map["seatIndex"] as? Number)?.toInt() ?: 0
                val hostUser = liveUserInfoFromMap(map["hostUser"] as? Map<String, Any?>)
                guestListeners.notify { onKickedOffSeat(seatIndex, hostUser) }
            }
            "onHostInvitationNoResponse" -> {
                val guestUser = liveUserInfoFromMap(map["guestUser"] as? Map<String, Any?>)
                // A missing reason is reported as TIMEOUT by intToNoResponseReason.
                val reason = intToNoResponseReason((map["reason"] as? Number)?.toInt())
                hostListeners.notify { onHostInvitationNoResponse(guestUser, reason) }
            }
            "onGuestApplicationNoResponse" -> {
                val reason = intToNoResponseReason((map["reason"] as? Number)?.toInt())
                guestListeners.notify { onGuestApplicationNoResponse(reason) }
            }
        }
    }

    /**
     * Applies one state entry for this room through the same applyState that the snapshot uses.
     */
    internal fun onModuleStateChanged(eventLiveID: String, payload: String) {
        if (eventLiveID != this.liveID) return
        val map = EngineBridge.parseJSON(payload) ?: return
        applyState(map)
    }

    private fun queryState() {
        val result = EngineBridge.query("CoGuestModule.queryState", emptyMap(), liveID) ?: return
        // The explicit type argument and the TypeToken give Gson the full List<Map> type. Any
        // failure returns early and leaves state untouched.
        val states = EngineBridge.fromJson<List<Map<String, Any?>>>(result, object : TypeToken<List<Map<String, Any?>>>() {}) ?: return
        states.forEach { applyState(it) }
    }

    override fun acceptApplication(userID: String?, completion: CompletionHandler?) {
        // A null userID is sent as "", and the completion handler goes to the bridge unchanged.
        EngineBridge.invokeWithCompletion("CoGuestModule.acceptApplication", mapOf("userID" to (userID ?: "")), completion, liveID)
    }

    override fun acceptInvitation(inviterID: String?, completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion("CoGuestModule.acceptInvitation", mapOf("inviterID" to (inviterID ?: "")), completion, liveID)
    }

    override fun addGuestListener(listener: GuestListener) {
        guestListeners.addListener(listener)
    }

    override fun addHostListener(listener: HostListener) {
        hostListeners.addListener(listener)
    }

    override fun applyForSeat(seatIndex: Int, timeout: Int, extraInfo: String?, completion: CompletionHandler?) {
        // seatIndex and timeout are sent as given, and a null extraInfo becomes "".
        EngineBridge.invokeWithCompletion("CoGuestModule.applyForSeat", mapOf("seatIndex" to seatIndex, "timeout" to timeout, "extraInfo" to (extraInfo ?: "")), completion, liveID)
    }

    override fun cancelApplication(completion: CompletionHandler?) {
        // Sends an empty argument map, so liveID is the only thing identifying the room.
        EngineBridge.invokeWithCompletion("CoGuestModule.cancelApplication", emptyMap(), completion, liveID)
    }

    override fun cancelInvitation(inviteeID: String?, completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion("CoGuestModule.cancelInvitation", mapOf("inviteeID" to (inviteeID ?: "")), completion, liveID)
    }

    override fun disconnect(completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion("CoGuestModule.disconnect", emptyMap(), completion, liveID)
    }

    override fun inviteToSeat(inviteeID: String?, seatIndex: Int, timeout: Int, extraInfo: String?, completion: CompletionHandler?) {
        // inviteeID and extraInfo default to "", while seatIndex and timeout pass through
        // unchanged.
        EngineBridge.invokeWithCompletion("CoGuestModule.inviteToSeat", mapOf("inviteeID" to (inviteeID ?: ""), "seatIndex" to seatIndex, "timeout" to timeout, "extraInfo" to (extraInfo ?: "")), completion, liveID)
    }

    override fun rejectApplication(userID: String?, completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion("CoGuestModule.rejectApplication", mapOf("userID" to (userID ?: "")), completion, liveID)
    }

    override fun rejectInvitation(inviterID: String?, completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion("CoGuestModule.rejectInvitation", mapOf("inviterID" to (inviterID ?: "")), completion, liveID)
    }

    override fun removeGuestListener(listener: GuestListener) {
        guestListeners.removeListener(listener)
    }

    override fun removeHostListener(listener: HostListener) {
        hostListeners.removeListener(listener)
    }

    override fun setLayoutTemplate(template: CoGuestLayoutTemplate, completion: CompletionHandler?) {
        // Only the template's templateId is sent.
        EngineBridge.invokeWithCompletion("CoGuestModule.setLayoutTemplate", mapOf("templateId" to template.templateId), completion, liveID)
    }
}
