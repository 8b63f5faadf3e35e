package io.trtc.tuikit.atomicxcore.impl.live

/**
 * Private to this file, so these names do not clash with the same names in other store files.
 */
private const val kQueryState = "LiveAudienceModule.queryState"
private const val kSetAdministrator = "LiveAudienceModule.setAdministrator"
private const val kRevokeAdministrator = "LiveAudienceModule.revokeAdministrator"
private const val kKickUserOutOfRoom = "LiveAudienceModule.kickUserOutOfRoom"
private const val kDisableSendMessage = "LiveAudienceModule.disableSendMessage"
private const val kFetchAudienceList = "LiveAudienceModule.fetchAudienceList"
private const val stateChannel = "LiveAudienceModule.stateChanged"
private const val eventChannel = "LiveAudienceModule.event"
