package io.trtc.tuikit.atomicxcore.impl.live

/**
 * Private to this file, so kQueryState and the channel names can repeat across store files. Each
 * string carries the CoGuestModule prefix.
 */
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
