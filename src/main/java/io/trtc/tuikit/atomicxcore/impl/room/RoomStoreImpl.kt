package io.trtc.tuikit.atomicxcore.impl.room

private const val kCreateAndJoinRoom = "RoomModule.createAndJoinRoom"

private const val kJoinRoom = "RoomModule.joinRoom"

private const val kLeaveRoom = "RoomModule.leaveRoom"

private const val kEndRoom = "RoomModule.endRoom"

private const val kCallUserToRoom = "RoomModule.callUserToRoom"

private const val kCancelCall = "RoomModule.cancelCall"

private const val kAcceptCall = "RoomModule.acceptCall"

private const val kRejectCall = "RoomModule.rejectCall"

private const val kGetPendingCalls = "RoomModule.getPendingCalls"

/**
 * Room info and scheduled-room calls are sent to RoomListModule, not RoomModule, so keep the
 * prefix when adding similar calls.
 */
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

/**
 * These numeric codes are fixed values. Code that compares raw numbers depends on them staying the
 * same.
 */
private const val kErrorInvalidParameter = -1001

private const val kErrorAlreadyInOtherRoom = -2108

private const val stateChannel = "RoomStore.stateChanged"

private const val eventChannel = "RoomStore.event"

/**
 * This duplicates eventChannel in RoomParticipantStoreImpl. It must stay identical so this store
 * gets the same participant events.
 */
private const val participantEventChannel = "RoomParticipantStore.event"
