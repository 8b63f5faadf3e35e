package io.trtc.tuikit.atomicxcore.api.live

import kotlinx.coroutines.flow.StateFlow

/**
 * Battle requests and their answers, battle start and end, users joining or leaving a battle.
 */
abstract class BattleListener {
    open fun onBattleRequestReceived(battleID: String, inviter: SeatUserInfo, invitee: SeatUserInfo) {}
    open fun onBattleRequestCancelled(battleID: String, inviter: SeatUserInfo, invitee: SeatUserInfo) {}
    open fun onBattleRequestAccept(battleID: String, inviter: SeatUserInfo, invitee: SeatUserInfo) {}
    open fun onBattleRequestReject(battleID: String, inviter: SeatUserInfo, invitee: SeatUserInfo) {}
    open fun onBattleRequestTimeout(battleID: String, inviter: SeatUserInfo, invitee: SeatUserInfo) {}
    open fun onBattleStarted(battleInfo: BattleInfo, inviter: SeatUserInfo, invitees: List<SeatUserInfo>) {}
    open fun onBattleEnded(battleInfo: BattleInfo, reason: BattleEndedReason?) {}
    open fun onUserJoinBattle(battleID: String, battleUser: SeatUserInfo) {}
    open fun onUserExitBattle(battleID: String, battleUser: SeatUserInfo) {}
}

/**
 * Co-host (host to host) requests, their answers, and hosts joining or leaving the connection.
 */
abstract class CoHostListener {
    open fun onCoHostRequestReceived(inviter: SeatUserInfo, extensionInfo: String) {}
    open fun onCoHostRequestCancelled(inviter: SeatUserInfo, invitee: SeatUserInfo?) {}
    open fun onCoHostRequestTimeout(inviter: SeatUserInfo, invitee: SeatUserInfo) {}
    open fun onCoHostRequestAccepted(invitee: SeatUserInfo) {}
    open fun onCoHostRequestRejected(invitee: SeatUserInfo) {}
    open fun onCoHostUserJoined(userInfo: SeatUserInfo) {}
    open fun onCoHostUserLeft(userInfo: SeatUserInfo) {}
}

/**
 * What the host hears about co-guest applications and invitations.
 */
abstract class HostListener {
    open fun onHostInvitationResponded(isAccept: Boolean, guestUser: LiveUserInfo) {}
    open fun onGuestApplicationReceived(guestUser: LiveUserInfo) {}
    open fun onGuestApplicationCancelled(guestUser: LiveUserInfo) {}
    open fun onGuestApplicationProcessedByOtherHost(guestUser: LiveUserInfo, hostUser: LiveUserInfo) {}
    open fun onHostInvitationNoResponse(guestUser: LiveUserInfo, reason: NoResponseReason) {}
}

/**
 * What a guest hears about invitations, its own application and being moved off a seat.
 */
abstract class GuestListener {
    open fun onHostInvitationReceived(hostUser: LiveUserInfo) {}
    open fun onHostInvitationCancelled(hostUser: LiveUserInfo) {}
    open fun onGuestApplicationResponded(isAccept: Boolean, hostUser: LiveUserInfo) {}
    open fun onKickedOffSeat(seatIndex: Int, hostUser: LiveUserInfo) {}
    open fun onGuestApplicationNoResponse(reason: NoResponseReason) {}
}

abstract class LikeListener {
    open fun onReceiveLikesMessage(liveID: String, totalLikesReceived: Long, sender: LiveUserInfo) {}
}

/**
 * Audience, admins and the owner coming and going, and audience members muted in chat.
 */
abstract class LiveAudienceListener {
    open fun onAudienceJoined(audience: LiveUserInfo) {}
    open fun onAudienceLeft(audience: LiveUserInfo) {}
    open fun onAdminJoined(admin: LiveUserInfo) {}
    open fun onAdminLeft(admin: LiveUserInfo) {}
    open fun onOwnerJoined(owner: LiveUserInfo) {}
    open fun onOwnerLeft(owner: LiveUserInfo) {}
    open fun onAudienceMessageDisabled(audience: LiveUserInfo, isDisable: Boolean) {}
}

/**
 * An admin closing or opening the local user's microphone or camera on a seat.
 */
abstract class LiveSeatListener {
    open fun onLocalMicrophoneClosedByAdmin() {}
    open fun onLocalCameraClosedByAdmin() {}
    open fun onLocalMicrophoneOpenedByAdmin(policy: DeviceControlPolicy) {}
    open fun onLocalCameraOpenedByAdmin(policy: DeviceControlPolicy) {}
}

data class LikeState(val totalLikeCount: StateFlow<Long>)

data class LiveSummaryState(val summaryData: StateFlow<LiveSummaryData>)
