package io.trtc.tuikit.atomicxcore.impl.live

/**
 * Private to this file. Every key and channel is prefixed with CoHostModule, and the names may
 * repeat in other stores.
 */
private const val kRequestHostConnection = "CoHostModule.requestHostConnection"
private const val kCancelHostConnection = "CoHostModule.cancelHostConnection"
private const val kAcceptHostConnection = "CoHostModule.acceptHostConnection"
private const val kRejectHostConnection = "CoHostModule.rejectHostConnection"
private const val kExitHostConnection = "CoHostModule.exitHostConnection"
private const val kGetCoHostCandidates = "CoHostModule.getCoHostCandidates"
private const val kMuteRemoteHostAudio = "CoHostModule.muteRemoteHostAudio"
private const val kQueryState = "CoHostModule.queryState"
private const val stateChannel = "CoHostModule.stateChanged"
private const val eventChannel = "CoHostModule.event"
