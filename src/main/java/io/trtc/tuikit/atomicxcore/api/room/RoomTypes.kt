/*
 * Room API records, options, enums and callbacks live here. Every record field has a default, so a
 * record can be built from only the fields that are known. Each enum carries an explicit Int value
 * beside its name. RoomParticipantState exposes the live participant data as read-only StateFlows.
 * The two listeners are abstract classes whose methods all have empty bodies, so a subclass
 * overrides only the events it handles.
 */
package io.trtc.tuikit.atomicxcore.api.room

import io.trtc.tuikit.atomicxcore.api.device.DeviceStatus
import io.trtc.tuikit.atomicxcore.api.device.DeviceType
import io.trtc.tuikit.atomicxcore.api.device.NetworkInfo
import kotlinx.coroutines.flow.StateFlow

/**
 * A room as the engine reports it (decoded by Gson, so every field has a default).
 */
data class RoomInfo(
    val roomID: String = "",
    val roomName: String = "",
    val roomType: RoomType = RoomType.STANDARD,
    val roomOwner: RoomUser = RoomUser(),
    val participantCount: Int = 0,
    val createTime: Long = 0L,
    val scheduleStartTime: Long = 0L,
    val scheduleEndTime: Long = 0L
)

/**
 * Minimal user record, used for the room owner, callees, event operators and the audience, admin
 * and banned lists; every field defaults to an empty string.
 */
data class RoomUser(
    val userID: String = "",
    val userName: String = "",
    val avatarURL: String = ""
)

/**
 * A pending call of a user into the room.
 */
data class RoomCall(
    val callee: RoomUser = RoomUser(),
    val status: RoomCallStatus = RoomCallStatus.NONE
)

/**
 * A user in the room (or invited to it) with role, devices and presence.
 */
data class RoomParticipant(
    val userID: String = "",
    val userName: String = "",
    val avatarURL: String = "",
    val nameCard: String = "",
    val role: ParticipantRole = ParticipantRole.GENERAL_USER,
    val microphoneStatus: DeviceStatus = DeviceStatus.OFF,
    val cameraStatus: DeviceStatus = DeviceStatus.OFF,
    val screenShareStatus: DeviceStatus = DeviceStatus.OFF,
    val roomStatus: RoomParticipantStatus = RoomParticipantStatus.IN_ROOM,
    val metaData: Map<String, String> = emptyMap()
)

/**
 * A request to open a device (from a participant) or an invitation to open one (from an admin).
 */
data class DeviceRequestInfo(
    val timestamp: Long = 0L,
    val senderUserID: String = "",
    val senderUserName: String = "",
    val senderNameCard: String = "",
    val senderAvatarURL: String = "",
    val content: String = "",
    val device: DeviceType = DeviceType.MICROPHONE
)

/**
 * Live participant data of one room; every field is a read-only StateFlow, so holders read the
 * current value or collect changes but cannot set them.
 */
data class RoomParticipantState(
    val participantList: StateFlow<List<RoomParticipant>>,
    val participantListCursor: StateFlow<String>,
    val audienceList: StateFlow<List<RoomUser>>,
    val audienceListCursor: StateFlow<String>,
    val adminList: StateFlow<List<RoomUser>>,
    val messageDisabledUserList: StateFlow<List<RoomUser>>,
    val participantListWithVideo: StateFlow<List<RoomParticipant>>,
    val participantWithScreen: StateFlow<RoomParticipant?>,
    val pendingDeviceApplications: StateFlow<List<DeviceRequestInfo>>,
    val pendingDeviceInvitations: StateFlow<List<DeviceRequestInfo>>,
    val speakingUsers: StateFlow<Map<String, Int>>,
    val networkQualities: StateFlow<Map<String, NetworkInfo>>,
    val pendingParticipantList: StateFlow<List<RoomParticipant>>,
    val localParticipant: StateFlow<RoomParticipant?>
)

/**
 * Options for a new room; its fields are var, so a caller can start from the defaults and set
 * fields afterwards, and every all-disabled switch starts false.
 */
data class CreateRoomOptions(
    var roomName: String = "",
    var password: String = "",
    var isAllMicrophoneDisabled: Boolean = false,
    var isAllCameraDisabled: Boolean = false,
    var isAllScreenShareDisabled: Boolean = false,
    var isAllMessageDisabled: Boolean = false
)

/**
 * Fields to change on an existing room; mutable, like CreateRoomOptions.
 */
data class UpdateRoomOptions(
    var roomName: String = "",
    var password: String = ""
) {
    // Single-bit values, ROOM_NAME 1 and PASSWORD 2, so they can be OR-ed into one mask: both
    // together give 3.
    enum class ModifyFlag(val value: Int) {
        ROOM_NAME(1 shl 0),
        PASSWORD(1 shl 1)
    }
}

/**
 * Options of startRecording; the engine's defaults apply.
 */
class StartRecordingOptions

/**
 * RoomType values start at 1, while the other enums here start at 0; RoomInfo defaults to
 * STANDARD.
 */
enum class RoomType(val value: Int) { STANDARD(1), WEBINAR(2) }

/**
 * Values run from OWNER 0 to GENERAL_USER 2; RoomParticipant defaults to GENERAL_USER.
 */
enum class ParticipantRole(val value: Int) { OWNER(0), ADMIN(1), GENERAL_USER(2) }

/**
 * IN_ROOM is RoomParticipant's default; the other four describe users who are scheduled or are
 * being called.
 */
enum class RoomParticipantStatus(val value: Int) { IN_ROOM(0), SCHEDULED(1), IN_CALLING(2), CALL_TIMEOUT(3), CALL_REJECTED(4) }

/**
 * NONE (0) is the default status of a RoomCall.
 */
enum class RoomCallStatus(val value: Int) { NONE(0), CALLING(1), TIMEOUT(2), REJECTED(3) }

/**
 * Outcome for one called user, as delivered in the map of CallUserToRoomCompletionHandler.
 */
enum class RoomCallResult(val value: Int) { SUCCESS(0), ALREADY_IN_CALLING(1), ALREADY_IN_ROOM(2), FAILED(3) }

/**
 * Why a call into a room was refused: the callee declined, or was already in another room.
 */
enum class CallRejectionReason(val value: Int) { REJECTED(0), IN_OTHER_ROOM(1) }

/**
 * Cause passed to onKickedFromRoom: an admin, a login on another device, or the server.
 */
enum class KickedOutOfRoomReason(val value: Int) { KICKED_BY_ADMIN(0), KICKED_BY_LOGGED_ON_OTHER_DEVICE(1), KICKED_BY_SERVER(2) }

/**
 * Answer to a room-info request: either the decoded RoomInfo or an error code with its
 * description.
 */
interface GetRoomInfoCompletionHandler {
    fun onSuccess(roomInfo: RoomInfo)
    fun onFailure(code: Int, desc: String)
}

/**
 * Answer to callUserToRoom: the result for each called user ID.
 */
interface CallUserToRoomCompletionHandler {
    fun onSuccess(result: Map<String, RoomCallResult>)
    /**
     * Failure of the whole request, carrying a code and description instead of per-user results.
     */
    fun onFailure(code: Int, desc: String)
}

/**
 * Room-wide events: scheduling, recording, calls into the room and the room ending.
 */
abstract class RoomListener {
    open fun onScheduledRoomStartingSoon(roomInfo: RoomInfo) {}
    open fun onRecordingStarted(roomInfo: RoomInfo, operator: RoomUser) {}
    /**
     * reason separates a normal stop from one caused by an error.
     */
    open fun onRecordingStopped(roomInfo: RoomInfo, operator: RoomUser, reason: RecordingStopReason) {}
    open fun onAddedToScheduledRoom(roomInfo: RoomInfo) {}
    open fun onRemovedFromScheduledRoom(roomInfo: RoomInfo, operator: RoomUser) {}
    open fun onScheduledRoomCancelled(roomInfo: RoomInfo, operator: RoomUser) {}
    /**
     * isAccepted tells whether the other device accepted or declined the call.
     */
    open fun onCallHandledByOtherDevice(roomInfo: RoomInfo, isAccepted: Boolean) {}
    open fun onRoomEnded(roomInfo: RoomInfo) {}
    open fun onCallReceived(roomInfo: RoomInfo, call: RoomCall, extensionInfo: String) {}
    open fun onCallTimeout(roomInfo: RoomInfo, call: RoomCall) {}
    open fun onCallCancelled(roomInfo: RoomInfo, call: RoomCall) {}
    open fun onCallAccepted(roomInfo: RoomInfo, call: RoomCall) {}
    /**
     * reason tells a plain rejection apart from a callee who is in another room.
     */
    open fun onCallRejected(roomInfo: RoomInfo, call: RoomCall, reason: CallRejectionReason) {}
    open fun onCallRevokedByAdmin(roomInfo: RoomInfo, call: RoomCall, operator: RoomUser) {}
}

/**
 * Participant events of one room: joins and leaves, roles, chat and device bans, device requests
 * and invitations.
 */
abstract class RoomParticipantListener {
    open fun onParticipantJoined(participant: RoomUser) {}
    open fun onParticipantLeft(participant: RoomUser) {}
    open fun onAllMessagesDisabled(disable: Boolean, operator: RoomUser) {}
    open fun onUserMessageDisabled(userID: String, disable: Boolean, operator: RoomUser) {}
    open fun onAdminSet(userInfo: RoomUser) {}
    open fun onAdminRevoked(userInfo: RoomUser) {}
    /**
     * Delivers both the new owner and the one replaced.
     */
    open fun onOwnerChanged(newOwner: RoomUser, oldOwner: RoomUser) {}
    /**
     * message is extra text alongside the reason code.
     */
    open fun onKickedFromRoom(reason: KickedOutOfRoomReason, message: String) {}
    open fun onDeviceRequestReceived(request: DeviceRequestInfo) {}
    open fun onDeviceRequestApproved(request: DeviceRequestInfo, operator: RoomUser) {}
    open fun onDeviceRequestRejected(request: DeviceRequestInfo, operator: RoomUser) {}
    open fun onDeviceRequestTimeout(request: DeviceRequestInfo) {}
    open fun onDeviceRequestCancelled(request: DeviceRequestInfo) {}
    open fun onDeviceRequestProcessed(request: DeviceRequestInfo, operator: RoomUser) {}
    /**
     * disable true bans the given device type for everyone, and false lifts that ban; operator
     * made the change.
     */
    open fun onAllDevicesDisabled(device: DeviceType, disable: Boolean, operator: RoomUser) {}
    open fun onParticipantDeviceClosed(device: DeviceType, operator: RoomUser) {}
    open fun onDeviceInvitationReceived(invitation: DeviceRequestInfo) {}
    open fun onDeviceInvitationAccepted(invitation: DeviceRequestInfo, operator: RoomUser) {}
    open fun onDeviceInvitationDeclined(invitation: DeviceRequestInfo, operator: RoomUser) {}
    open fun onDeviceInvitationCancelled(invitation: DeviceRequestInfo) {}
    open fun onDeviceInvitationTimeout(invitation: DeviceRequestInfo) {}
}
