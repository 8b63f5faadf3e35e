package io.trtc.tuikit.atomicxcore.impl.room

/**
 * This event channel string is the same as participantEventChannel in RoomStoreImpl. Both are
 * private, so a change must be made in both files.
 */
private const val stateChannel = "RoomParticipantStore.stateChanged"

private const val eventChannel = "RoomParticipantStore.event"

/**
 * Each string is the method name sent for that operation. Renaming a constant is harmless, but
 * editing its value changes which call is made.
 */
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

/**
 * The query* and get* names are separate strings, such as getParticipantList and
 * queryParticipantList. They are not aliases of each other.
 */
private const val kQueryParticipantList = "RoomModule.queryParticipantList"

private const val kQueryPendingDeviceApplications = "RoomModule.queryPendingDeviceApplications"

private const val kQueryPendingCalls = "RoomModule.queryPendingCalls"

private const val kQueryState = "RoomModule.queryState"

private const val kQueryMessageDisabledUserList = "RoomModule.queryMessageDisabledUserList"

private const val kQueryPendingScheduledParticipants = "RoomModule.queryPendingScheduledParticipants"

private const val kSearchUsers = "RoomModule.searchUsers"
