/*
 * Mirrors one room's participant state from the engine into state flows and turns engine
 * notifications into listener callbacks, while its operations send commands to the engine. Event
 * payloads pass through onModuleEvent to listeners. State payloads pass through
 * onModuleStateChanged into applyState, which patches one flow per property name. Construction
 * subscribes first, then queryState replays the engine's current snapshot through the same
 * applyState path. Full list updates that carry no inline list are fetched again by query. The
 * video, screen-share and admin flows are recomputed from the participant list each time it
 * changes.
 */
package io.trtc.tuikit.atomicxcore.impl.room

import com.google.gson.reflect.TypeToken
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.ListResultCompletionHandler
import io.trtc.tuikit.atomicxcore.api.device.DeviceStatus
import io.trtc.tuikit.atomicxcore.api.device.DeviceType
import io.trtc.tuikit.atomicxcore.api.device.NetworkInfo
import io.trtc.tuikit.atomicxcore.api.room.DeviceRequestInfo
import io.trtc.tuikit.atomicxcore.api.room.ParticipantRole
import io.trtc.tuikit.atomicxcore.api.room.RoomCall
import io.trtc.tuikit.atomicxcore.api.room.RoomCallStatus
import io.trtc.tuikit.atomicxcore.api.room.RoomParticipant
import io.trtc.tuikit.atomicxcore.api.room.RoomParticipantListener
import io.trtc.tuikit.atomicxcore.api.room.RoomParticipantState
import io.trtc.tuikit.atomicxcore.api.room.RoomParticipantStatus
import io.trtc.tuikit.atomicxcore.api.room.RoomParticipantStore
import io.trtc.tuikit.atomicxcore.api.room.RoomUser
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
import io.trtc.tuikit.atomicxcore.impl.common.ListModifyType
import io.trtc.tuikit.atomicxcore.impl.common.ListenerDispatcher
import io.trtc.tuikit.atomicxcore.impl.common.StoreFactory
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

private const val stateChannel = "RoomParticipantStore.stateChanged"

private const val eventChannel = "RoomParticipantStore.event"

private const val kGetParticipantList = "RoomModule.getParticipantList"

private const val kGetAudienceList = "RoomModule.getAudienceList"

private const val kUpdateParticipantMetaData = "RoomModule.updateParticipantMetaData"

private const val kUpdateParticipantNameCard = "RoomModule.updateParticipantNameCard"

private const val kRequestToOpenDevice = "RoomModule.requestToOpenDevice"

private const val kPromoteAudienceToParticipant = "RoomModule.promoteAudienceToParticipant"

private const val kDemoteParticipantToAudience = "RoomModule.demoteParticipantToAudience"

private const val kCloseParticipantDevice = "RoomModule.closeParticipantDevice"

private const val kKickUser = "RoomModule.kickUser"

private const val kDisableUserMessage = "RoomModule.disableUserMessage"

private const val kDisableAllMessages = "RoomModule.disableAllMessages"

private const val kMuteMicrophone = "RoomModule.muteMicrophone"

private const val kUnmuteMicrophone = "RoomModule.unmuteMicrophone"

private const val kTransferOwner = "RoomModule.transferOwner"

private const val kDisableAllDevices = "RoomModule.disableAllDevices"

private const val kSetAdmin = "RoomModule.setAdmin"

private const val kRevokeAdmin = "RoomModule.revokeAdmin"

private const val kInviteToOpenDevice = "RoomModule.inviteToOpenDevice"

private const val kApproveOpenDeviceRequest = "RoomModule.approveOpenDeviceRequest"

private const val kRejectOpenDeviceRequest = "RoomModule.rejectOpenDeviceRequest"

private const val kCancelOpenDeviceRequest = "RoomModule.cancelOpenDeviceRequest"

private const val kAcceptOpenDeviceInvitation = "RoomModule.acceptOpenDeviceInvitation"

private const val kDeclineOpenDeviceInvitation = "RoomModule.declineOpenDeviceInvitation"

private const val kCancelOpenDeviceInvitation = "RoomModule.cancelOpenDeviceInvitation"

private const val kQueryParticipantList = "RoomModule.queryParticipantList"

private const val kQueryPendingDeviceApplications = "RoomModule.queryPendingDeviceApplications"

private const val kQueryPendingCalls = "RoomModule.queryPendingCalls"

private const val kQueryState = "RoomModule.queryState"

private const val kQueryMessageDisabledUserList = "RoomModule.queryMessageDisabledUserList"

private const val kQueryPendingScheduledParticipants = "RoomModule.queryPendingScheduledParticipants"

private const val kSearchUsers = "RoomModule.searchUsers"

/**
 * Each instance is bound to one roomID. Every event or state payload tagged with another ID is
 * ignored, and every engine call here passes this ID both in its parameter map and as the scope
 * argument.
 */
class RoomParticipantStoreImpl internal constructor(private val roomID: String) : RoomParticipantStore() {

    /**
     * Ordered participants of the room. applyState rewrites it and, in the same step, the video,
     * screen-share and admin flows derived from it.
     */
    private val _participantList = MutableStateFlow<List<RoomParticipant>>(emptyList())
    /**
     * Set from participantListCursor state entries, with an empty string when the key is absent,
     * and returned to empty by resetState.
     */
    private val _participantListCursor = MutableStateFlow("")
    private val _audienceList = MutableStateFlow<List<RoomUser>>(emptyList())
    private val _audienceListCursor = MutableStateFlow("")
    /**
     * Derived from participantList: the participants whose role is ADMIN, reduced to ID, name and
     * avatar.
     */
    private val _adminList = MutableStateFlow<List<RoomUser>>(emptyList())
    private val _messageDisabledUserList = MutableStateFlow<List<RoomUser>>(emptyList())
    /**
     * Derived from participantList: the participants whose camera status is ON, kept in
     * participant-list order.
     */
    private val _participantListWithVideo = MutableStateFlow<List<RoomParticipant>>(emptyList())
    /**
     * Derived from participantList: the first participant in list order whose screen share is ON,
     * or null if there is none.
     */
    private val _participantWithScreen = MutableStateFlow<RoomParticipant?>(null)
    private val _pendingDeviceApplications = MutableStateFlow<List<DeviceRequestInfo>>(emptyList())
    private val _pendingDeviceInvitations = MutableStateFlow<List<DeviceRequestInfo>>(emptyList())
    /**
     * Keyed by user ID. Each speakingUsers state entry replaces the whole map rather than merging
     * into it.
     */
    private val _speakingUsers = MutableStateFlow<Map<String, Int>>(mutableMapOf())
    /**
     * Keyed by user ID. Each stored NetworkInfo has its userID overwritten with its map key.
     */
    private val _networkQualities = MutableStateFlow<Map<String, NetworkInfo>>(mutableMapOf())
    /**
     * Holds call participants and scheduled participants together, told apart by roomStatus
     * SCHEDULED. mergePendingParticipants fixes their order.
     */
    private val _pendingParticipantList = MutableStateFlow<List<RoomParticipant>>(emptyList())
    private val _localParticipant = MutableStateFlow<RoomParticipant?>(null)

    private val listeners = ListenerDispatcher<RoomParticipantListener>()

    /**
     * Hands the same flow instances the store writes to the public state, so every assignment in
     * this class is what observers of state see.
     */
    override val state = RoomParticipantState(
        participantList = _participantList,
        participantListCursor = _participantListCursor,
        audienceList = _audienceList,
        audienceListCursor = _audienceListCursor,
        adminList = _adminList,
        messageDisabledUserList = _messageDisabledUserList,
        participantListWithVideo = _participantListWithVideo,
        participantWithScreen = _participantWithScreen,
        pendingDeviceApplications = _pendingDeviceApplications,
        pendingDeviceInvitations = _pendingDeviceInvitations,
        speakingUsers = _speakingUsers,
        networkQualities = _networkQualities,
        pendingParticipantList = _pendingParticipantList,
        localParticipant = _localParticipant
    )

    /**
     * Both handlers receive the store as a lambda argument instead of capturing this. queryState
     * runs only after both subscriptions are registered, then seeds the flows from the engine's
     * current snapshot.
     */
    init {
        EngineBridge.subscribeWeakly("RoomParticipantStore.event", this) { store: RoomParticipantStoreImpl, id: String, json: String ->
            store.onModuleEvent(id, json)
        }
        EngineBridge.subscribeWeakly("RoomParticipantStore.stateChanged", this) { store: RoomParticipantStoreImpl, id: String, json: String ->
            store.onModuleStateChanged(id, json)
        }
        queryState()
    }

    override fun addRoomParticipantListener(listener: RoomParticipantListener?) {
        listeners.addListener(listener)
    }

    override fun removeRoomParticipantListener(listener: RoomParticipantListener?) {
        listeners.removeListener(listener)
    }

    /**
     * Parses one event payload and fans it out to the listeners. Payloads for another room, with
     * invalid JSON or without a type string are dropped, and unknown types are ignored. A missing
     * nested object becomes a default RoomUser or a placeholder DeviceRequestInfo rather than
     * null.
     */
    internal fun onModuleEvent(id: String, json: String) {
        if (id != roomID) return
        val dict = try { JSONObject(json) } catch (_: Exception) { return }
        val type = dict.optString("type", null) ?: return
        when (type) {
            "onParticipantJoined" -> {
                val user = mapToRoomUser(dict.optJSONObject("participant"))
                listeners.notify { onParticipantJoined(user) }
            }
            "onParticipantLeft" -> {
                val user = mapToRoomUser(dict.optJSONObject("participant"))
                listeners.notify { onParticipantLeft(user) }
            }
            "onAllMessagesDisabled" -> listeners.notify {
                onAllMessagesDisabled(dict.optBoolean("disable"), mapToRoomUser(dict.optJSONObject("operator")))
            }
            "onUserMessageDisabled" -> listeners.notify {
                onUserMessageDisabled(
                    dict.optString("userID", ""),
                    dict.optBoolean("disable"),
                    mapToRoomUser(dict.optJSONObject("operator"))
                )
            }
            "onAdminSet" -> {
                val user = mapToRoomUser(dict.optJSONObject("userInfo"))
                listeners.notify { onAdminSet(user) }
            }
            "onAdminRevoked" -> {
                val user = mapToRoomUser(dict.optJSONObject("userInfo"))
                listeners.notify { onAdminRevoked(user) }
            }
            "onOwnerChanged" -> {
                val newOwner = mapToRoomUser(dict.optJSONObject("newOwner"))
                val oldOwner = mapToRoomUser(dict.optJSONObject("oldOwner"))
                listeners.notify { onOwnerChanged(newOwner, oldOwner) }
            }
            "onKickedFromRoom" -> {
                // Listeners run first; only afterwards does StoreFactory.shared.removeStores
                // receive this room's ID.
                listeners.notify { KickedFromRoomNotify(dict).invoke(this) }
                StoreFactory.shared.removeStores(roomID)
            }
            "onDeviceRequestReceived" -> {
                val request = mapToDeviceRequestInfo(dict.optJSONObject("request"))
                listeners.notify { onDeviceRequestReceived(request) }
            }
            "onDeviceRequestApproved" -> {
                val request = mapToDeviceRequestInfo(dict.optJSONObject("request"))
                val operator = mapToRoomUser(dict.optJSONObject("operator"))
                listeners.notify { onDeviceRequestApproved(request, operator) }
            }
            "onDeviceRequestRejected" -> {
                val request = mapToDeviceRequestInfo(dict.optJSONObject("request"))
                val operator = mapToRoomUser(dict.optJSONObject("operator"))
                listeners.notify { onDeviceRequestRejected(request, operator) }
            }
            "onDeviceRequestTimeout" -> {
                val request = mapToDeviceRequestInfo(dict.optJSONObject("request"))
                listeners.notify { onDeviceRequestTimeout(request) }
            }
            "onDeviceRequestCancelled" -> {
                val request = mapToDeviceRequestInfo(dict.optJSONObject("request"))
                listeners.notify { onDeviceRequestCancelled(request) }
            }
            "onDeviceRequestProcessed" -> {
                val request = mapToDeviceRequestInfo(dict.optJSONObject("request"))
                val operator = mapToRoomUser(dict.optJSONObject("operator"))
                listeners.notify { onDeviceRequestProcessed(request, operator) }
            }
            "onAllDevicesDisabled" -> listeners.notify {
                onAllDevicesDisabled(
                    DeviceType.parse(dict.optInt("device", DeviceType.MICROPHONE.value)),
                    dict.optBoolean("disable"),
                    mapToRoomUser(dict.optJSONObject("operator"))
                )
            }
            "onParticipantDeviceClosed" -> {
                // An absent device key reads as 0, and any value that no DeviceType has maps to
                // MICROPHONE.
                val device = DeviceType.values().firstOrNull { it.value == dict.optInt("device") } ?: DeviceType.MICROPHONE
                val operator = mapToRoomUser(dict.optJSONObject("operator"))
                listeners.notify { onParticipantDeviceClosed(device, operator) }
            }
            "onDeviceInvitationReceived" -> {
                val invitation = mapToDeviceRequestInfo(dict.optJSONObject("invitation"))
                listeners.notify { onDeviceInvitationReceived(invitation) }
            }
            "onDeviceInvitationAccepted" -> {
                val invitation = mapToDeviceRequestInfo(dict.optJSONObject("invitation"))
                val operator = mapToRoomUser(dict.optJSONObject("operator"))
                listeners.notify { onDeviceInvitationAccepted(invitation, operator) }
            }
            "onDeviceInvitationDeclined" -> {
                val invitation = mapToDeviceRequestInfo(dict.optJSONObject("invitation"))
                val operator = mapToRoomUser(dict.optJSONObject("operator"))
                listeners.notify { onDeviceInvitationDeclined(invitation, operator) }
            }
            "onDeviceInvitationCancelled" -> {
                val invitation = mapToDeviceRequestInfo(dict.optJSONObject("invitation"))
                listeners.notify { onDeviceInvitationCancelled(invitation) }
            }
            "onDeviceInvitationTimeout" -> {
                val invitation = mapToDeviceRequestInfo(dict.optJSONObject("invitation"))
                listeners.notify { onDeviceInvitationTimeout(invitation) }
            }
        }
    }

    /**
     * Applies one pushed state entry. Entries for other rooms and invalid JSON are dropped before
     * applyState.
     */
    internal fun onModuleStateChanged(id: String, json: String) {
        if (id != roomID) return
        val dict = try { JSONObject(json) } catch (_: Exception) { return }
        applyState(dict)
    }

    /**
     * Pulls the full array under list from the given query API for this room. A null reply,
     * invalid JSON or a missing list yields null, which makes the calling branch skip the update.
     */
    private fun queryFullList(queryApi: String): JSONArray? {
        val json = EngineBridge.query(queryApi, id = roomID) ?: return null
        return try {
            JSONObject(json).optJSONArray("list")
        } catch (_: Exception) { null }
    }

    /**
     * The engine returns an array of entries shaped like pushed state payloads, and they are
     * applied in array order. A null or non-array reply leaves every flow at its initial value,
     * and non-object elements are skipped.
     */
    private fun queryState() {
        val json = EngineBridge.query("RoomModule.queryState", id = roomID) ?: return
        val arr = try { JSONArray(json) } catch (_: Exception) { return }
        for (i in 0 until arr.length()) {
            val entry = arr.optJSONObject(i) ?: continue
            applyState(entry)
        }
    }

    /**
     * listModifyType defaults to FULL when absent, so an entry carrying only a property and a list
     * is treated as a full replacement. Unknown properties are ignored, and the reset property
     * clears every flow.
     */
    private fun applyState(dict: JSONObject) {
        val property = dict.optString("property", null) ?: return
        val listModifyTypeValue = dict.optInt("listModifyType", ListModifyType.FULL.value)
        val isFullList = ListModifyType.fromValue(listModifyTypeValue) == ListModifyType.FULL
        when (property) {
            "participantList" -> {
                // If resolveList yields nothing, the return leaves the participant list and its
                // derived flows untouched.
                val participantListArr = resolveList(dict, "participantList", "RoomModule.queryParticipantList", isFullList) ?: return
                // ADD goes through insertParticipantsByOrder, so each added participant lands at
                // its order index. FULL, REMOVE, REPLACE and NONE use applyListModify keyed by
                // userID.
                val next = if (ListModifyType.fromValue(listModifyTypeValue) == ListModifyType.ADD) {
                    insertParticipantsByOrder(_participantList.value, participantListArr)
                } else {
                    applyListModify<RoomParticipant>(
                        current = _participantList.value,
                        modifyType = listModifyTypeValue,
                        payload = EngineBridge.fromJson(participantListArr.toString(), object : TypeToken<List<RoomParticipant>>() {}) ?: emptyList(),
                        key = { it.userID },
                    )
                }
                _participantList.value = next
                // The derived flows are recomputed from the new list on every participant update,
                // whatever the modify type, so they follow participantList step for step.
                _participantListWithVideo.value = next.filter { it.cameraStatus == DeviceStatus.ON }
                _participantWithScreen.value = next.firstOrNull { it.screenShareStatus == DeviceStatus.ON }
                // For example, participants [A with role ADMIN, B with another role, C with role
                // ADMIN] give an admin list of A then C, each carrying only ID, name and avatar.
                _adminList.value = next.filter { it.role == ParticipantRole.ADMIN }.map { RoomUser(userID = it.userID, userName = it.userName, avatarURL = it.avatarURL) }
            }
            "participantListCursor" -> _participantListCursor.value = dict.optString("participantListCursor", "")
            "messageDisabledUserList" -> {
                val listArr = resolveList(dict, "messageDisabledUserList", "RoomModule.queryMessageDisabledUserList", isFullList) ?: return
                // This list ignores listModifyType. Whatever array resolveList returns replaces
                // the whole list, and a null parse result empties it.
                _messageDisabledUserList.value = EngineBridge.fromJson(listArr.toString(), object : TypeToken<List<RoomUser>>() {}) ?: emptyList()
            }
            "speakingUsers" -> {
                // The map is rebuilt from scratch each time. A missing object gives an empty map,
                // and a non-numeric value reads as 0.
                val obj = dict.optJSONObject("speakingUsers") ?: JSONObject()
                val map = mutableMapOf<String, Int>()
                val keys = obj.keys()
                while (keys.hasNext()) { val k = keys.next(); map[k] = obj.optInt(k, 0) }
                _speakingUsers.value = map
            }
            "networkQualities" -> {
                val obj = dict.optJSONObject("networkQualities") ?: JSONObject()
                val map = mutableMapOf<String, NetworkInfo>()
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val item = obj.optJSONObject(k) ?: continue
                    // Entries that are not objects, or that do not parse, are skipped. Each kept
                    // NetworkInfo takes its key as userID.
                    EngineBridge.fromJson<NetworkInfo>(item.toString(), object : TypeToken<NetworkInfo>() {})?.let { map[k] = it.copy(userID = k) }
                }
                _networkQualities.value = map
            }
            "pendingDeviceApplications" -> {
                val listArr = resolveList(dict, "pendingDeviceApplications", "RoomModule.queryPendingDeviceApplications", isFullList) ?: return
                _pendingDeviceApplications.value = applyListModify(
                    _pendingDeviceApplications.value,
                    listModifyTypeValue,
                    EngineBridge.fromJson(listArr.toString(), object : TypeToken<List<DeviceRequestInfo>>() {}) ?: emptyList(),
                    { it.senderUserID },
                )
            }
            "pendingScheduledParticipants" -> {
                val listArr = resolveList(dict, "pendingScheduledParticipants", "RoomModule.queryPendingScheduledParticipants", isFullList) ?: return
                // Only the scheduled part of the pending list is patched here; the call entries
                // are split off and kept as they are.
                val currentScheduled = _pendingParticipantList.value.filter { it.roomStatus == RoomParticipantStatus.SCHEDULED }
                val remaining = _pendingParticipantList.value.filter { it.roomStatus != RoomParticipantStatus.SCHEDULED }
                val scheduled = EngineBridge.fromJson<List<RoomUser>>(listArr.toString(), object : TypeToken<List<RoomUser>>() {}) ?: emptyList()
                val mappedScheduled = applyListModify(
                    currentScheduled,
                    listModifyTypeValue,
                    scheduled.map { toScheduledParticipant(it) },
                    RoomParticipant::userID,
                )
                // Example: pending [X calling, Y scheduled] plus an ADD of scheduled [Z] gives
                // scheduled [Y, Z], and the merge returns [X, Y, Z]. A scheduled user who also has
                // a call entry is left out.
                _pendingParticipantList.value = mergePendingParticipants(remaining, mappedScheduled)
            }
            "pendingCallParticipants" -> {
                // Mirror of the scheduled branch. Only call entries are patched, keyed by the
                // callee's userID, while scheduled entries are kept and merged after them.
                val listArr = resolveList(dict, "pendingCallParticipants", "RoomModule.queryPendingCalls", isFullList) ?: return
                val scheduledParticipants = _pendingParticipantList.value.filter { it.roomStatus == RoomParticipantStatus.SCHEDULED }
                val currentCallParticipants = _pendingParticipantList.value.filter { it.roomStatus != RoomParticipantStatus.SCHEDULED }
                val calls = EngineBridge.fromJson<List<RoomCall>>(listArr.toString(), object : TypeToken<List<RoomCall>>() {}) ?: emptyList()
                val mappedCallParticipants = applyListModify(
                    currentCallParticipants,
                    listModifyTypeValue,
                    calls.map { toCallParticipant(it) },
                    RoomParticipant::userID,
                )
                _pendingParticipantList.value = mergePendingParticipants(mappedCallParticipants, scheduledParticipants)
            }
            "pendingDeviceInvitations" -> {
                // Unlike the other list properties, this one reads only the inline array. With
                // none present the payload is empty, so FULL clears the list, while ADD, REPLACE
                // and REMOVE change nothing.
                updateList(dict, "pendingDeviceInvitations", _pendingDeviceInvitations, object : TypeToken<List<DeviceRequestInfo>>() {}, listModifyTypeValue, { it.senderUserID })
            }
            "localParticipant" -> {
                // An absent object, or one whose parse result is null, sets the local participant
                // to null.
                _localParticipant.value = dict.optJSONObject("localParticipant")?.let { EngineBridge.fromJson<RoomParticipant>(it.toString(), object : TypeToken<RoomParticipant>() {}) }
            }
            "reset" -> resetState()
        }
    }

    /**
     * Returns every flow to its initial empty or null value; the two maps get fresh empty
     * instances.
     */
    private fun resetState() {
        _participantList.value = emptyList()
        _participantListCursor.value = ""
        _audienceList.value = emptyList()
        _audienceListCursor.value = ""
        _adminList.value = emptyList()
        _messageDisabledUserList.value = emptyList()
        _participantListWithVideo.value = emptyList()
        _participantWithScreen.value = null
        _pendingDeviceApplications.value = emptyList()
        _pendingDeviceInvitations.value = emptyList()
        _speakingUsers.value = mutableMapOf()
        _networkQualities.value = mutableMapOf()
        _pendingParticipantList.value = emptyList()
        _localParticipant.value = null
    }

    /**
     * A FULL entry that omits the inline key is fetched through queryApi. Otherwise the inline
     * array is used, and null comes back when that key is missing or is not an array. Example:
     * {property: participantList} with neither listModifyType nor participantList triggers
     * RoomModule.queryParticipantList.
     */
    private fun resolveList(dict: JSONObject, key: String, queryApi: String, isFullList: Boolean): JSONArray? {
        return if (isFullList && !dict.has(key)) queryFullList(queryApi) else dict.optJSONArray(key)
    }

    /**
     * A nonzero code goes to onFailure with the engine's message. On success, null or unparsable
     * data is treated as an empty object, so the caller gets an empty list and an empty cursor
     * rather than a failure.
     */
    override fun getParticipantList(cursor: String?, completion: ListResultCompletionHandler<RoomParticipant>?) {
        EngineBridge.invokeWithResultHandler("RoomModule.getParticipantList", mapOf("roomID" to roomID, "cursor" to (cursor ?: "")), roomID) { code: Int, message: String, data: String? ->
            if (code != 0) {
                completion?.onFailure(code, message)
                return@invokeWithResultHandler
            }
            val result = try { JSONObject(data ?: "") } catch (_: Exception) { JSONObject() }
            val list = EngineBridge.fromJson(result.optJSONArray("list")?.toString() ?: "[]", object : TypeToken<List<RoomParticipant>>() {}) ?: emptyList()
            completion?.onSuccess(list, result.optString("cursor", ""))
        }
    }

    /**
     * Same result handling as getParticipantList, typed as RoomUser. A null cursor is sent as an
     * empty string.
     */
    override fun getAudienceList(cursor: String?, completion: ListResultCompletionHandler<RoomUser>?) {
        EngineBridge.invokeWithResultHandler("RoomModule.getAudienceList", mapOf("roomID" to roomID, "cursor" to (cursor ?: "")), roomID) { code: Int, message: String, data: String? ->
            if (code != 0) {
                completion?.onFailure(code, message)
                return@invokeWithResultHandler
            }
            val result = try { JSONObject(data ?: "") } catch (_: Exception) { JSONObject() }
            val list = EngineBridge.fromJson(result.optJSONArray("list")?.toString() ?: "[]", object : TypeToken<List<RoomUser>>() {}) ?: emptyList()
            completion?.onSuccess(list, result.optString("cursor", ""))
        }
    }

    /**
     * Same result handling as getAudienceList, including the cursor; the keyword is sent
     * unchanged.
     */
    override fun searchUsers(keyword: String, completion: ListResultCompletionHandler<RoomUser>?) {
        EngineBridge.invokeWithResultHandler("RoomModule.searchUsers", mapOf("roomID" to roomID, "keyword" to keyword), roomID) { code: Int, message: String, data: String? ->
            if (code != 0) {
                completion?.onFailure(code, message)
                return@invokeWithResultHandler
            }
            val result = try { JSONObject(data ?: "") } catch (_: Exception) { JSONObject() }
            val list = EngineBridge.fromJson(result.optJSONArray("list")?.toString() ?: "[]", object : TypeToken<List<RoomUser>>() {}) ?: emptyList()
            completion?.onSuccess(list, result.optString("cursor", ""))
        }
    }

    /**
     * These forwarders send roomID plus the call's arguments as a parameter map and hand the
     * completion straight to the engine. DeviceType arguments are sent as their numeric value.
     */
    override fun setAdmin(userID: String, completion: CompletionHandler?) = EngineBridge.invokeWithCompletion("RoomModule.setAdmin", mapOf("roomID" to roomID, "userID" to userID), completion, roomID)
    override fun revokeAdmin(userID: String, completion: CompletionHandler?) = EngineBridge.invokeWithCompletion("RoomModule.revokeAdmin", mapOf("roomID" to roomID, "userID" to userID), completion, roomID)
    override fun transferOwner(userID: String, completion: CompletionHandler?) = EngineBridge.invokeWithCompletion("RoomModule.transferOwner", mapOf("roomID" to roomID, "userID" to userID), completion, roomID)
    override fun updateParticipantMetaData(userID: String, metaData: HashMap<String, String>, completion: CompletionHandler?) = EngineBridge.invokeWithCompletion("RoomModule.updateParticipantMetaData", mapOf("roomID" to roomID, "userID" to userID, "metaData" to metaData), completion, roomID)
    override fun updateParticipantNameCard(userID: String, nameCard: String, completion: CompletionHandler?) = EngineBridge.invokeWithCompletion("RoomModule.updateParticipantNameCard", mapOf("roomID" to roomID, "userID" to userID, "nameCard" to nameCard), completion, roomID)
    override fun kickUser(userID: String, completion: CompletionHandler?) = EngineBridge.invokeWithCompletion("RoomModule.kickUser", mapOf("roomID" to roomID, "userID" to userID), completion, roomID)
    override fun disableAllMessages(disable: Boolean, completion: CompletionHandler?) = EngineBridge.invokeWithCompletion("RoomModule.disableAllMessages", mapOf("roomID" to roomID, "disable" to disable), completion, roomID)
    override fun disableUserMessage(userID: String, disable: Boolean, completion: CompletionHandler?) = EngineBridge.invokeWithCompletion("RoomModule.disableUserMessage", mapOf("roomID" to roomID, "userID" to userID, "disable" to disable), completion, roomID)
    override fun unmuteMicrophone(completion: CompletionHandler?) = EngineBridge.invokeWithCompletion("RoomModule.unmuteMicrophone", mapOf("roomID" to roomID), completion, roomID)
    /**
     * Unlike its neighbours, this call takes no completion, so its outcome is not reported back to
     * the caller.
     */
    override fun muteMicrophone() { EngineBridge.invoke("RoomModule.muteMicrophone", mapOf("roomID" to roomID), roomID) }
    override fun requestToOpenDevice(device: DeviceType, timeout: Int, completion: CompletionHandler?) = EngineBridge.invokeWithCompletion("RoomModule.requestToOpenDevice", mapOf("roomID" to roomID, "device" to device.value, "timeout" to timeout), completion, roomID)
    override fun approveOpenDeviceRequest(device: DeviceType, userID: String, completion: CompletionHandler?) = EngineBridge.invokeWithCompletion("RoomModule.approveOpenDeviceRequest", mapOf("roomID" to roomID, "device" to device.value, "userID" to userID), completion, roomID)
    override fun rejectOpenDeviceRequest(device: DeviceType, userID: String, completion: CompletionHandler?) = EngineBridge.invokeWithCompletion("RoomModule.rejectOpenDeviceRequest", mapOf("roomID" to roomID, "device" to device.value, "userID" to userID), completion, roomID)
    override fun cancelOpenDeviceRequest(device: DeviceType, completion: CompletionHandler?) = EngineBridge.invokeWithCompletion("RoomModule.cancelOpenDeviceRequest", mapOf("roomID" to roomID, "device" to device.value), completion, roomID)
    override fun inviteToOpenDevice(userID: String, device: DeviceType, timeout: Int, completion: CompletionHandler?) = EngineBridge.invokeWithCompletion("RoomModule.inviteToOpenDevice", mapOf("roomID" to roomID, "userID" to userID, "device" to device.value, "timeout" to timeout), completion, roomID)
    override fun cancelOpenDeviceInvitation(userID: String, device: DeviceType, completion: CompletionHandler?) = EngineBridge.invokeWithCompletion("RoomModule.cancelOpenDeviceInvitation", mapOf("roomID" to roomID, "userID" to userID, "device" to device.value), completion, roomID)
    override fun acceptOpenDeviceInvitation(userID: String, device: DeviceType, completion: CompletionHandler?) = EngineBridge.invokeWithCompletion("RoomModule.acceptOpenDeviceInvitation", mapOf("roomID" to roomID, "userID" to userID, "device" to device.value), completion, roomID)
    override fun declineOpenDeviceInvitation(userID: String, device: DeviceType, completion: CompletionHandler?) = EngineBridge.invokeWithCompletion("RoomModule.declineOpenDeviceInvitation", mapOf("roomID" to roomID, "userID" to userID, "device" to device.value), completion, roomID)
    override fun closeParticipantDevice(userID: String, device: DeviceType, completion: CompletionHandler?) = EngineBridge.invokeWithCompletion("RoomModule.closeParticipantDevice", mapOf("roomID" to roomID, "userID" to userID, "device" to device.value), completion, roomID)
    override fun disableAllDevices(device: DeviceType, disable: Boolean, completion: CompletionHandler?) = EngineBridge.invokeWithCompletion("RoomModule.disableAllDevices", mapOf("roomID" to roomID, "device" to device.value, "disable" to disable), completion, roomID)
    override fun promoteAudienceToParticipant(userID: String, completion: CompletionHandler?) = EngineBridge.invokeWithCompletion("RoomModule.promoteAudienceToParticipant", mapOf("roomID" to roomID, "userID" to userID), completion, roomID)
    override fun demoteParticipantToAudience(userID: String, completion: CompletionHandler?) = EngineBridge.invokeWithCompletion("RoomModule.demoteParticipantToAudience", mapOf("roomID" to roomID, "userID" to userID), completion, roomID)

    /**
     * Does not return null: a missing object or a null parse result gives a default RoomUser.
     */
    internal fun mapToRoomUser(obj: JSONObject?): RoomUser {
        if (obj == null) return RoomUser()
        return EngineBridge.fromJson(obj.toString(), object : TypeToken<RoomUser>() {}) ?: RoomUser()
    }

    /**
     * A missing object gives a placeholder with timestamp 0, empty strings and MICROPHONE.
     * Otherwise each absent field falls back to the same default on its own.
     */
    private fun mapToDeviceRequestInfo(obj: JSONObject?): DeviceRequestInfo {
        if (obj == null) return DeviceRequestInfo(0L, "", "", "", "", "", DeviceType.MICROPHONE)
        val device = DeviceType.parse(obj.optInt("device", DeviceType.MICROPHONE.value))
        return DeviceRequestInfo(
            obj.optLong("timestamp", 0L),
            obj.optString("senderUserID", ""),
            obj.optString("senderUserName", ""),
            obj.optString("senderNameCard", ""),
            obj.optString("senderAvatarURL", ""),
            obj.optString("content", ""),
            device,
        )
    }

    /**
     * Merges a payload into the current list by key. FULL returns the payload as is. ADD keeps the
     * current order, overwrites entries whose key reappears in place and appends new keys, so
     * current [a1, b1] plus payload [b2, c] gives [a1, b2, c]. REMOVE drops current entries whose
     * key is in the payload. REPLACE swaps in payload entries only for keys already present and
     * ignores the rest. NONE keeps current. A key repeated within one payload keeps its last entry
     * for ADD and REPLACE.
     */
    private fun <T> applyListModify(
        current: List<T>,
        modifyType: Int,
        payload: List<T>,
        key: (T) -> String,
    ): List<T> = when (ListModifyType.fromValue(modifyType)) {
        ListModifyType.FULL -> payload
        ListModifyType.ADD -> {
            val dict = linkedMapOf<String, T>()
            current.forEach { dict[key(it)] = it }
            payload.forEach { dict[key(it)] = it }
            dict.values.toList()
        }
        ListModifyType.REMOVE -> {
            val removedKeys = payload.map(key).toSet()
            current.filterNot { key(it) in removedKeys }
        }
        ListModifyType.REPLACE -> {
            val dict = linkedMapOf<String, T>()
            payload.forEach { dict[key(it)] = it }
            current.map { dict[key(it)] ?: it }
        }
        ListModifyType.NONE -> current
    }

    /**
     * Generic path for a list property that has no query fallback: a missing array becomes an
     * empty payload before applyListModify runs.
     */
    private fun <T> updateList(
        dict: JSONObject,
        key: String,
        flow: MutableStateFlow<List<T>>,
        typeToken: TypeToken<List<T>>,
        listModifyTypeValue: Int,
        keyOf: (T) -> String,
    ) {
        val arr = dict.optJSONArray(key)
        val list = if (arr != null) EngineBridge.fromJson<List<T>>(arr.toString(), typeToken) ?: emptyList() else emptyList()
        flow.value = applyListModify(flow.value, listModifyTypeValue, list, keyOf)
    }

    /**
     * Removes every changed user ID first, then inserts each parsed entry at its order index,
     * clamped to the list size, in array order, so later inserts see earlier ones. Example:
     * current [A, B, C] and changes [{userID: B, order: 0}] give [A, C], then [B, A, C]. An entry
     * with no order is appended. An entry whose JSON yields no participant is still removed but
     * not reinserted.
     */
    private fun insertParticipantsByOrder(
        current: List<RoomParticipant>,
        changedItems: JSONArray,
    ): List<RoomParticipant> {
        val changedObjects = (0 until changedItems.length()).mapNotNull { changedItems.optJSONObject(it) }
        val changedIDs = changedObjects.map { it.optString("userID") }.toSet()
        val next = current.filterNot { it.userID in changedIDs }.toMutableList()
        changedObjects.forEach { obj ->
            val participant = EngineBridge.fromJson<RoomParticipant>(obj.toString(), object : TypeToken<RoomParticipant>() {}) ?: return@forEach
            val insertIndex = obj.optInt("order", next.size).coerceAtMost(next.size)
            next.add(insertIndex, participant)
        }
        return next
    }

    /**
     * Call entries come first in their own order, followed by the scheduled entries whose userID
     * is not already among them.
     */
    private fun mergePendingParticipants(
        callParticipants: List<RoomParticipant>,
        scheduledParticipants: List<RoomParticipant>,
    ): List<RoomParticipant> {
        val ids = callParticipants.map { it.userID }.toSet()
        return callParticipants + scheduledParticipants.filterNot { it.userID in ids }
    }

    /**
     * Builds a pending entry from the callee. Call status NONE maps to SCHEDULED, so such an entry
     * is counted as scheduled when later updates split the list.
     */
    private fun toCallParticipant(call: RoomCall): RoomParticipant {
        return RoomParticipant(
            userID = call.callee.userID,
            userName = call.callee.userName,
            avatarURL = call.callee.avatarURL,
            roomStatus = when (call.status) {
                RoomCallStatus.CALLING -> RoomParticipantStatus.IN_CALLING
                RoomCallStatus.TIMEOUT -> RoomParticipantStatus.CALL_TIMEOUT
                RoomCallStatus.REJECTED -> RoomParticipantStatus.CALL_REJECTED
                RoomCallStatus.NONE -> RoomParticipantStatus.SCHEDULED
            },
        )
    }

    /**
     * Scheduled entries carry only ID, name, avatar and SCHEDULED status; every other field keeps
     * its RoomParticipant default.
     */
    private fun toScheduledParticipant(user: RoomUser): RoomParticipant {
        return RoomParticipant(
            userID = user.userID,
            userName = user.userName,
            avatarURL = user.avatarURL,
            roomStatus = RoomParticipantStatus.SCHEDULED,
        )
    }
}
