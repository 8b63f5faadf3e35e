/*
 * Runs the room lifecycle, calls, scheduling and recording through the engine from one shared
 * instance, and mirrors the scheduled-room list, its cursor and the current room into state flows.
 * Engine events from both the room channel and the participant channel reach onModuleEvent, which
 * notifies listeners and clears the current room on kick or room end. State changes reach
 * onModuleStateChanged. None of these handlers filters by ID. Calls that act on the current room
 * read its ID when they are invoked, and leave, end and most join or create failures drop that
 * room's stores through StoreFactory.
 */
package io.trtc.tuikit.atomicxcore.impl.room

import com.google.gson.reflect.TypeToken
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.ExperimentalAPICallback
import io.trtc.tuikit.atomicxcore.api.ListResultCompletionHandler
import io.trtc.tuikit.atomicxcore.api.room.CallRejectionReason
import io.trtc.tuikit.atomicxcore.api.room.CallUserToRoomCompletionHandler
import io.trtc.tuikit.atomicxcore.api.room.CreateRoomOptions
import io.trtc.tuikit.atomicxcore.api.room.GetRoomInfoCompletionHandler
import io.trtc.tuikit.atomicxcore.api.room.RecordingStopReason
import io.trtc.tuikit.atomicxcore.api.room.RoomCall
import io.trtc.tuikit.atomicxcore.api.room.RoomCallResult
import io.trtc.tuikit.atomicxcore.api.room.RoomInfo
import io.trtc.tuikit.atomicxcore.api.room.RoomListener
import io.trtc.tuikit.atomicxcore.api.room.RoomState
import io.trtc.tuikit.atomicxcore.api.room.RoomStore
import io.trtc.tuikit.atomicxcore.api.room.RoomType
import io.trtc.tuikit.atomicxcore.api.room.RoomUser
import io.trtc.tuikit.atomicxcore.api.room.ScheduleRoomOptions
import io.trtc.tuikit.atomicxcore.api.room.StartRecordingOptions
import io.trtc.tuikit.atomicxcore.api.room.UpdateRoomOptions
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
import io.trtc.tuikit.atomicxcore.engine.SubscriptionToken
import io.trtc.tuikit.atomicxcore.impl.common.ListModifyType
import io.trtc.tuikit.atomicxcore.impl.common.ListenerDispatcher
import io.trtc.tuikit.atomicxcore.impl.common.StoreFactory
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

private const val kCreateAndJoinRoom = "RoomModule.createAndJoinRoom"

private const val kJoinRoom = "RoomModule.joinRoom"

private const val kLeaveRoom = "RoomModule.leaveRoom"

private const val kEndRoom = "RoomModule.endRoom"

private const val kCallUserToRoom = "RoomModule.callUserToRoom"

private const val kCancelCall = "RoomModule.cancelCall"

private const val kAcceptCall = "RoomModule.acceptCall"

private const val kRejectCall = "RoomModule.rejectCall"

private const val kGetPendingCalls = "RoomModule.getPendingCalls"

private const val kGetRoomInfo = "RoomListModule.getRoomInfo"

private const val kUpdateRoomInfo = "RoomModule.updateRoomInfo"

private const val kStartRecording = "RoomModule.startRecording"

private const val kStopRecording = "RoomModule.stopRecording"

private const val kQueryScheduledRoomList = "RoomListModule.queryScheduledRoomList"

private const val kScheduleRoom = "RoomListModule.scheduleRoom"

private const val kUpdateScheduledRoom = "RoomListModule.updateScheduledRoom"

private const val kCancelScheduledRoom = "RoomListModule.cancelScheduledRoom"

private const val kGetScheduledRoomList = "RoomListModule.getScheduledRoomList"

private const val kGetScheduledAttendees = "RoomListModule.getScheduledAttendees"

private const val kAddScheduledAttendees = "RoomListModule.addScheduledAttendees"

private const val kRemoveScheduledAttendees = "RoomListModule.removeScheduledAttendees"

private const val kErrorInvalidParameter = -1001

private const val kErrorAlreadyInOtherRoom = -2108

private const val stateChannel = "RoomStore.stateChanged"

private const val eventChannel = "RoomStore.event"

private const val participantEventChannel = "RoomParticipantStore.event"

/**
 * The constructor is private, so shared is the only instance, created when the companion object is
 * first loaded.
 */
internal class RoomStoreImpl private constructor() : RoomStore() {

    companion object {
        val shared = RoomStoreImpl()
    }

    private val _scheduledRoomList = MutableStateFlow<List<RoomInfo>>(emptyList())
    private val _scheduledRoomListCursor = MutableStateFlow("")
    /**
     * Set only from currentRoom state entries, and cleared on kick, on room end and after a
     * successful leave or end. Operations without a roomID argument read it at call time.
     */
    private val _currentRoom = MutableStateFlow<RoomInfo?>(null)

    private val listeners = ListenerDispatcher<RoomListener>()

    override val state: RoomState = RoomState(
        scheduledRoomList = _scheduledRoomList,
        scheduledRoomListCursor = _scheduledRoomListCursor,
        currentRoom = _currentRoom
    )

    init {
        // These subscriptions are not weak and ignore the payload ID. The participant event
        // channel is routed here too, so its onKickedFromRoom clears currentRoom; event types that
        // match no branch are ignored.
        EngineBridge.subscribe("RoomStore.event") { _, json -> onModuleEvent(json) }
        EngineBridge.subscribe("RoomStore.stateChanged") { _, json -> onModuleStateChanged(json) }
        EngineBridge.subscribe("RoomParticipantStore.event") { _, json -> onModuleEvent(json) }
    }

    /**
     * Same merge rules as the participant store's helper: FULL takes the list, ADD updates entries
     * in place and appends new keys, REMOVE drops matched keys, REPLACE updates only keys already
     * present and NONE keeps current. Example: current [r1, r2] with a REPLACE of [r2', r3] gives
     * [r1, r2'].
     */
    private fun <T> applyListModify(current: List<T>, modifyType: Int, list: List<T>, keyOf: (T) -> String): List<T> {
        return when (ListModifyType.fromValue(modifyType)) {
            ListModifyType.FULL -> list
            ListModifyType.ADD -> LinkedHashMap<String, T>()
                .apply { current.forEach { put(keyOf(it), it) }; list.forEach { put(keyOf(it), it) } }
                .values.toList()
            ListModifyType.REMOVE -> {
                val removeSet = list.map { keyOf(it) }.toSet()
                current.filter { keyOf(it) !in removeSet }
            }
            ListModifyType.REPLACE -> {
                val m = list.associateBy { keyOf(it) }
                current.map { m[keyOf(it)] ?: it }
            }
            ListModifyType.NONE -> current
        }
    }

    /**
     * Dispatches one event by type; invalid JSON or a missing type drops it. Missing nested
     * objects and parse failures become default RoomInfo, RoomCall or RoomUser values, so
     * listeners receive no nulls for them.
     */
    private fun onModuleEvent(json: String) {
        val dict = try { JSONObject(json) } catch (_: Exception) { return }
        val event = dict.optString("type", null) ?: return
        when (event) {
            "onScheduledRoomStartingSoon" -> listeners.notify {
                onScheduledRoomStartingSoon(parseRoomInfo(dict))
            }
            "onRecordingStarted" -> listeners.notify {
                onRecordingStarted(parseRoomInfo(dict), parseRoomUser(dict, "operator"))
            }
            "onRecordingStopped" -> listeners.notify {
                onRecordingStopped(parseRoomInfo(dict), parseRoomUser(dict, "operator"),
                    RecordingStopReason.parse(dict.optInt("reason")))
            }
            "onAddedToScheduledRoom" -> listeners.notify {
                onAddedToScheduledRoom(parseRoomInfo(dict))
            }
            "onCallHandledByOtherDevice" -> listeners.notify {
                onCallHandledByOtherDevice(parseRoomInfo(dict), dict.optBoolean("isAccepted", false))
            }
            "onKickedFromRoom" -> {
                // No listener is called here; the kick shows up only as currentRoom becoming null.
                _currentRoom.value = null
            }
            "onCallTimeout" -> listeners.notify {
                onCallTimeout(parseRoomInfo(dict), parseRoomCall(dict))
            }
            "onRoomEnded" -> {
                // The room info is parsed once, so listeners and removeStores see the same roomID.
                // Listeners run before the stores are dropped and before currentRoom is cleared.
                val roomInfo = parseRoomInfo(dict)
                listeners.notify { onRoomEnded(roomInfo) }
                StoreFactory.shared.removeStores(roomInfo.roomID)
                _currentRoom.value = null
            }
            "onCallCancelled" -> listeners.notify {
                onCallCancelled(parseRoomInfo(dict), parseRoomCall(dict))
            }
            "onCallAccepted" -> listeners.notify {
                onCallAccepted(parseRoomInfo(dict), parseRoomCall(dict))
            }
            "onCallRevokedByAdmin" -> listeners.notify {
                onCallRevokedByAdmin(parseRoomInfo(dict), parseRoomCall(dict), parseRoomUser(dict, "operator"))
            }
            "onRemovedFromScheduledRoom" -> listeners.notify {
                onRemovedFromScheduledRoom(parseRoomInfo(dict), parseRoomUser(dict, "operator"))
            }
            "onScheduledRoomCancelled" -> listeners.notify {
                onScheduledRoomCancelled(parseRoomInfo(dict), parseRoomUser(dict, "operator"))
            }
            "onCallReceived" -> listeners.notify {
                onCallReceived(parseRoomInfo(dict), parseRoomCall(dict), dict.optString("extensionInfo", ""))
            }
            "onCallRejected" -> listeners.notify {
                // A missing reason reads as 0, and any value with no matching CallRejectionReason
                // becomes REJECTED.
                val reason = CallRejectionReason.values().firstOrNull { r -> r.value == dict.optInt("reason") }
                    ?: CallRejectionReason.REJECTED
                onCallRejected(parseRoomInfo(dict), parseRoomCall(dict), reason)
            }
        }
    }

    /**
     * Applies one pushed state entry by property name. Invalid JSON, a missing property or an
     * unknown one changes nothing.
     */
    private fun onModuleStateChanged(json: String) {
        val dict = try { JSONObject(json) } catch (_: Exception) { return }
        val property = dict.optString("property", null) ?: return
        when (property) {
            "scheduledRoomList" -> {
                val modifyType = dict.optInt("listModifyType", ListModifyType.FULL.value)
                // A full refresh reads the complete list from the engine instead of the event payload
                val list = if (ListModifyType.fromValue(modifyType) == ListModifyType.FULL) {
                    // A null reply from the query returns early and leaves the scheduled list
                    // untouched.
                    val queried = EngineBridge.query("RoomListModule.queryScheduledRoomList") ?: return
                    JSONObject(queried).optJSONArray("list")
                } else {
                    dict.optJSONArray("scheduledRoomList")
                }
                // A missing array or a null parse result becomes an empty delta, which under FULL
                // clears the list.
                val delta = list?.let {
                    EngineBridge.fromJson<List<RoomInfo>>(it.toString(), object : TypeToken<List<RoomInfo>>() {})
                } ?: emptyList()
                _scheduledRoomList.value = applyListModify(_scheduledRoomList.value, modifyType, delta) { it.roomID }
            }
            "scheduledRoomListCursor" -> _scheduledRoomListCursor.value = dict.optString("scheduledRoomListCursor", "")
            "currentRoom" -> {
                val obj = dict.optJSONObject("currentRoom")
                val room = obj?.toString()?.let {
                    try { EngineBridge.gson.fromJson(it, RoomInfo::class.java) } catch (_: Exception) { null }
                }
                // A room whose roomID is null or empty counts as no room, as do an absent object
                // and JSON that Gson rejects.
                _currentRoom.value = if (room?.roomID.isNullOrEmpty()) null else room
            }
        }
    }

    /**
     * All three parsers share one shape: read the named nested object, let Gson map it, and fall
     * back to a default instance when the object is absent or mapping throws.
     */
    private fun parseRoomInfo(dict: JSONObject): RoomInfo =
        dict.optJSONObject("roomInfo")?.toString()
            ?.let { try { EngineBridge.gson.fromJson(it, RoomInfo::class.java) } catch (_: Exception) { null } }
            ?: RoomInfo()

    private fun parseRoomCall(dict: JSONObject): RoomCall =
        dict.optJSONObject("call")?.toString()
            ?.let { try { EngineBridge.gson.fromJson(it, RoomCall::class.java) } catch (_: Exception) { null } }
            ?: RoomCall()

    private fun parseRoomUser(dict: JSONObject, key: String): RoomUser =
        dict.optJSONObject(key)?.toString()
            ?.let { try { EngineBridge.gson.fromJson(it, RoomUser::class.java) } catch (_: Exception) { null } }
            ?: RoomUser()

    /**
     * Reads api and params from the JSON string. Without a parsable object or a string api, it
     * returns without calling completion. Missing or non-map params become an empty map, and the
     * call is scoped to the current room, or to an empty ID when there is none. A null result body
     * reaches completion as an empty string.
     */
    override fun callExperimentalAPI(jsonStr: String, completion: ExperimentalAPICallback?) {
        val parsed = EngineBridge.parseJSON(jsonStr) ?: return
        val api = parsed["api"] as? String ?: return
        @Suppress("UNCHECKED_CAST")
        val params = parsed["params"] as? Map<String, Any> ?: emptyMap()
        val roomID = _currentRoom.value?.roomID ?: ""
        EngineBridge.invokeWithResultHandler(api, params, roomID) { code, desc, json ->
            completion?.onResult(code, desc, json ?: "")
        }
    }

    override fun subscribeExperimentalEvent(event: String, callback: (key: String, json: String) -> Unit): SubscriptionToken {
        // The token comes straight from the bridge, so unsubscribeExperimentalEvent can hand it
        // back unchanged.
        return EngineBridge.subscribe(event) { id, json -> callback(id, json) }
    }

    override fun unsubscribeExperimentalEvent(token: SubscriptionToken) {
        EngineBridge.unsubscribe(token)
    }

    /**
     * Calls to RoomModule that take a roomID pass it both in the parameters and as the scope
     * argument.
     */
    override fun acceptCall(roomID: String, completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion("RoomModule.acceptCall",
            mapOf("roomID" to roomID), completion, roomID)
    }

    override fun addRoomListener(listener: RoomListener) {
        listeners.addListener(listener)
    }

    /**
     * The RoomListModule calls in this class pass no scope ID, unlike the RoomModule ones.
     */
    override fun addScheduledAttendees(roomID: String, userIDList: List<String>, completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion("RoomListModule.addScheduledAttendees",
            mapOf("roomID" to roomID, "userIDList" to userIDList), completion)
    }

    override fun callUserToRoom(
        roomID: String, userIDList: List<String>, timeout: Int, extensionInfo: String?,
        completion: CallUserToRoomCompletionHandler?
    ) {
        // Success needs code 0 and a body; otherwise onFailure gets the code, which is 0 when only
        // the body is missing. The result object maps each user ID to a numeric code, converted
        // through Double to Int and matched to RoomCallResult, with unknown codes counted as
        // SUCCESS. A missing result gives an empty map.
        EngineBridge.invokeWithResultHandler("RoomModule.callUserToRoom",
            mapOf("roomID" to roomID, "userIDList" to userIDList,
                "timeout" to timeout, "extensionInfo" to (extensionInfo ?: "")), roomID) { code, desc, json ->
            if (code == 0 && json != null) {
                val resultDict = EngineBridge.parseJSON(json)
                @Suppress("UNCHECKED_CAST")
                val resultMap = (resultDict?.get("result") as? Map<String, Any> ?: emptyMap())
                    .mapValues { RoomCallResult.values().firstOrNull { r -> r.value == (it.value as Number).toDouble().toInt() } ?: RoomCallResult.SUCCESS }
                completion?.onSuccess(resultMap)
            } else {
                completion?.onFailure(code, desc)
            }
        }
    }

    override fun cancelCall(roomID: String, userIDList: List<String>, completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion("RoomModule.cancelCall",
            mapOf("roomID" to roomID, "userIDList" to userIDList), completion, roomID)
    }

    override fun cancelScheduledRoom(roomID: String, completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion("RoomListModule.cancelScheduledRoom",
            mapOf("roomID" to roomID), completion)
    }

    /**
     * Success passes straight through: currentRoom is not set here and changes only when a
     * currentRoom state entry arrives. On failure, this room's stores are removed unless the code
     * is kErrorInvalidParameter or kErrorAlreadyInOtherRoom, and only then is the caller's
     * completion called.
     */
    override fun createAndJoinRoom(roomID: String, roomType: RoomType, options: CreateRoomOptions, completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion("RoomModule.createAndJoinRoom",
            mapOf("roomID" to roomID, "roomType" to roomType.value, "options" to mapOf(
                "roomName" to options.roomName, "password" to options.password,
                "isAllMicrophoneDisabled" to options.isAllMicrophoneDisabled,
                "isAllCameraDisabled" to options.isAllCameraDisabled,
                "isAllScreenShareDisabled" to options.isAllScreenShareDisabled,
                "isAllMessageDisabled" to options.isAllMessageDisabled
            )),
            object : CompletionHandler {
                override fun onSuccess() { completion?.onSuccess() }
                override fun onFailure(code: Int, desc: String) {
                    if (code != kErrorInvalidParameter && code != kErrorAlreadyInOtherRoom) {
                        StoreFactory.shared.removeStores(roomID)
                    }
                    completion?.onFailure(code, desc)
                }
            }, roomID)
    }

    /**
     * The ID is read before the call, so the cleanup targets the room that was current when
     * endRoom started. On failure, stores and currentRoom are kept. With no current room, the
     * engine gets an empty ID.
     */
    override fun endRoom(completion: CompletionHandler?) {
        val roomID = _currentRoom.value?.roomID ?: ""
        EngineBridge.invokeWithResultHandler("RoomModule.endRoom", emptyMap(), roomID) { code, desc, _ ->
            if (code == 0) { StoreFactory.shared.removeStores(roomID); _currentRoom.value = null }
            if (code == 0) completion?.onSuccess() else completion?.onFailure(code, desc)
        }
    }

    /**
     * The list is re-serialised with jsonString and parsed as RoomCall. A missing list gives an
     * empty one, and a missing or non-string cursor gives an empty string.
     */
    override fun getPendingCalls(roomID: String, cursor: String?, completion: ListResultCompletionHandler<RoomCall>?) {
        EngineBridge.invokeWithResultHandler("RoomModule.getPendingCalls",
            mapOf("roomID" to roomID, "cursor" to (cursor ?: "")), roomID) { code, desc, json ->
            if (code == 0 && json != null) {
                val result = EngineBridge.parseJSON(json)
                val list = EngineBridge.fromJson<List<RoomCall>>(
                    EngineBridge.jsonString(result?.get("list") as? List<*> ?: emptyList<Any>()),
                    object : TypeToken<List<RoomCall>>() {}
                ) ?: emptyList()
                completion?.onSuccess(list, result?.get("cursor") as? String ?: "")
            } else completion?.onFailure(code, desc)
        }
    }

    /**
     * A body that Gson rejects still counts as success and yields a default RoomInfo.
     */
    override fun getRoomInfo(roomID: String, completion: GetRoomInfoCompletionHandler?) {
        EngineBridge.invokeWithResultHandler("RoomListModule.getRoomInfo",
            mapOf("roomID" to roomID)) { code, desc, json ->
            if (code == 0 && json != null) {
                val info = try { EngineBridge.gson.fromJson(json, RoomInfo::class.java) } catch (_: Exception) { null }
                completion?.onSuccess(info ?: RoomInfo())
            } else completion?.onFailure(code, desc)
        }
    }

    /**
     * Same list-and-cursor parsing as getPendingCalls, typed as RoomUser.
     */
    override fun getScheduledAttendees(roomID: String, cursor: String?, completion: ListResultCompletionHandler<RoomUser>?) {
        EngineBridge.invokeWithResultHandler("RoomListModule.getScheduledAttendees",
            mapOf("roomID" to roomID, "cursor" to (cursor ?: ""))) { code, desc, json ->
            if (code == 0 && json != null) {
                val result = EngineBridge.parseJSON(json)
                val list = EngineBridge.fromJson<List<RoomUser>>(
                    EngineBridge.jsonString(result?.get("list") as? List<*> ?: emptyList<Any>()),
                    object : TypeToken<List<RoomUser>>() {}
                ) ?: emptyList()
                completion?.onSuccess(list, result?.get("cursor") as? String ?: "")
            } else completion?.onFailure(code, desc)
        }
    }

    /**
     * Same list-and-cursor parsing, typed as RoomInfo and not tied to any room.
     */
    override fun getScheduledRoomList(cursor: String?, completion: ListResultCompletionHandler<RoomInfo>?) {
        EngineBridge.invokeWithResultHandler("RoomListModule.getScheduledRoomList",
            mapOf("cursor" to (cursor ?: ""))) { code, desc, json ->
            if (code == 0 && json != null) {
                val result = EngineBridge.parseJSON(json)
                val list = EngineBridge.fromJson<List<RoomInfo>>(
                    EngineBridge.jsonString(result?.get("list") as? List<*> ?: emptyList<Any>()),
                    object : TypeToken<List<RoomInfo>>() {}
                ) ?: emptyList()
                completion?.onSuccess(list, result?.get("cursor") as? String ?: "")
            } else completion?.onFailure(code, desc)
        }
    }

    /**
     * Same failure cleanup as createAndJoinRoom; a null password is sent as an empty string.
     */
    override fun joinRoom(roomID: String, roomType: RoomType, password: String?, completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion("RoomModule.joinRoom",
            mapOf("roomID" to roomID, "roomType" to roomType.value, "password" to (password ?: "")),
            object : CompletionHandler {
                override fun onSuccess() { completion?.onSuccess() }
                override fun onFailure(code: Int, desc: String) {
                    if (code != kErrorInvalidParameter && code != kErrorAlreadyInOtherRoom) {
                        StoreFactory.shared.removeStores(roomID)
                    }
                    completion?.onFailure(code, desc)
                }
            }, roomID)
    }

    /**
     * Same order as endRoom: capture the ID first, then clean up only on code 0.
     */
    override fun leaveRoom(completion: CompletionHandler?) {
        val roomID = _currentRoom.value?.roomID ?: ""
        EngineBridge.invokeWithResultHandler("RoomModule.leaveRoom", emptyMap(), roomID) { code, desc, _ ->
            if (code == 0) { StoreFactory.shared.removeStores(roomID); _currentRoom.value = null }
            if (code == 0) completion?.onSuccess() else completion?.onFailure(code, desc)
        }
    }

    override fun rejectCall(roomID: String, reason: CallRejectionReason, completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion("RoomModule.rejectCall",
            mapOf("roomID" to roomID, "reason" to reason.value), completion, roomID)
    }

    override fun removeRoomListener(listener: RoomListener) {
        listeners.removeListener(listener)
    }

    override fun removeScheduledAttendees(roomID: String, userIDList: List<String>, completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion("RoomListModule.removeScheduledAttendees",
            mapOf("roomID" to roomID, "userIDList" to userIDList), completion)
    }

    /**
     * The options are flattened field by field into a nested map, so only the fields listed here
     * reach the engine.
     */
    override fun scheduleRoom(roomID: String, options: ScheduleRoomOptions, completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion("RoomListModule.scheduleRoom",
            mapOf("roomID" to roomID, "options" to mapOf(
                "roomName" to options.roomName, "password" to options.password,
                "scheduleStartTime" to options.scheduleStartTime, "scheduleEndTime" to options.scheduleEndTime,
                "reminderSecondsBeforeStart" to options.reminderSecondsBeforeStart,
                "scheduleAttendees" to options.scheduleAttendees,
                "isAllMicrophoneDisabled" to options.isAllMicrophoneDisabled,
                "isAllCameraDisabled" to options.isAllCameraDisabled,
                "isAllScreenShareDisabled" to options.isAllScreenShareDisabled,
                "isAllMessageDisabled" to options.isAllMessageDisabled
            )), completion)
    }

    /**
     * Scoped to the current room, or to an empty ID when there is none; the parameter map is
     * empty.
     */
    override fun startRecording(options: StartRecordingOptions, completion: CompletionHandler?) {
        val roomID = _currentRoom.value?.roomID ?: ""
        EngineBridge.invokeWithCompletion("RoomModule.startRecording", emptyMap(), completion, roomID)
    }

    override fun stopRecording(completion: CompletionHandler?) {
        val roomID = _currentRoom.value?.roomID ?: ""
        EngineBridge.invokeWithCompletion("RoomModule.stopRecording", emptyMap(), completion, roomID)
    }

    /**
     * Flags are sent as their values, and only roomName and password are taken from options.
     */
    override fun updateRoomInfo(roomID: String, options: UpdateRoomOptions, modifyFlagList: List<UpdateRoomOptions.ModifyFlag>, completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion("RoomModule.updateRoomInfo",
            mapOf("roomID" to roomID, "options" to mapOf(
                "roomName" to options.roomName, "password" to options.password
            ), "modifyFlagList" to modifyFlagList.map { it.value }), completion, roomID)
    }

    /**
     * Sends the same option fields as scheduleRoom, plus the flag values.
     */
    override fun updateScheduledRoom(roomID: String, options: ScheduleRoomOptions, modifyFlagList: List<ScheduleRoomOptions.ModifyFlag>, completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion("RoomListModule.updateScheduledRoom",
            mapOf("roomID" to roomID, "options" to mapOf(
                "roomName" to options.roomName, "password" to options.password,
                "scheduleStartTime" to options.scheduleStartTime, "scheduleEndTime" to options.scheduleEndTime,
                "reminderSecondsBeforeStart" to options.reminderSecondsBeforeStart,
                "scheduleAttendees" to options.scheduleAttendees,
                "isAllMicrophoneDisabled" to options.isAllMicrophoneDisabled,
                "isAllCameraDisabled" to options.isAllCameraDisabled,
                "isAllScreenShareDisabled" to options.isAllScreenShareDisabled,
                "isAllMessageDisabled" to options.isAllMessageDisabled
            ), "modifyFlagList" to modifyFlagList.map { it.value }), completion)
    }

    override fun reset() {}
}
