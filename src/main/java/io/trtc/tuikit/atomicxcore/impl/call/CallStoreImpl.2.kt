package io.trtc.tuikit.atomicxcore.impl.call

/**
 * All keys share the "CallModule." prefix, in the same "Module.name" form as the log key
 * "LoginModule.log"; a renamed string no longer matches.
 */
private const val kCreateModule = "CallModule.createModule"
private const val kOnCallEvent = "CallModule.event"
private const val kOnStateChanged = "CallModule.stateChanged"
private const val kInvite = "CallModule.invite"
private const val kReject = "CallModule.reject"
private const val kJoin = "CallModule.join"
private const val kHangup = "CallModule.hangup"
private const val kAccept = "CallModule.accept"
private const val kQueryRecentCalls = "CallModule.queryRecentCalls"
private const val kCalls = "CallModule.calls"
private const val kDeleteRecentCalls = "CallModule.deleteRecentCalls"
private const val kCallExperimentalAPI = "CallModule.callExperimentalAPI"
