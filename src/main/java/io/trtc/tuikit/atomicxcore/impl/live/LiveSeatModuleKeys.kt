/*
 * Holds the string keys for a seat module: two name the channels for events and state changes, and
 * the rest name commands such as taking, leaving, locking or moving seats, controlling remote
 * cameras and microphones, and querying state. Each value has the form "SeatModule.<name>".
 */
package io.trtc.tuikit.atomicxcore.impl.live

/**
 * Top-level private constants are visible only inside this file, so the same names declared in
 * LiveSummaryStoreImpl.kt in this package do not clash.
 */
private const val eventChannel = "SeatModule.event"

private const val stateChannel = "SeatModule.stateChanged"

private const val kTakeSeat = "SeatModule.takeSeat"

private const val kLeaveSeat = "SeatModule.leaveSeat"

private const val kMoveUserToSeat = "SeatModule.moveUserToSeat"

private const val kKickUserOutOfSeat = "SeatModule.kickUserOutOfSeat"

private const val kLockSeat = "SeatModule.lockSeat"

private const val kUnlockSeat = "SeatModule.unlockSeat"

private const val kOpenRemoteCamera = "SeatModule.openRemoteCamera"

private const val kCloseRemoteCamera = "SeatModule.closeRemoteCamera"

private const val kOpenRemoteMicrophone = "SeatModule.openRemoteMicrophone"

private const val kCloseRemoteMicrophone = "SeatModule.closeRemoteMicrophone"

private const val kMuteMicrophone = "SeatModule.muteMicrophone"

private const val kUnmuteMicrophone = "SeatModule.unmuteMicrophone"

private const val kSetSeatMode = "SeatModule.setSeatMode"

private const val kSetFeaturedHost = "SeatModule.setFeaturedHost"

private const val kRevokeFeaturedHost = "SeatModule.revokeFeaturedHost"

private const val kQueryState = "SeatModule.queryState"
