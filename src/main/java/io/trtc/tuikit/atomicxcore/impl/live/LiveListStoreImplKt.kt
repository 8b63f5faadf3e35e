package io.trtc.tuikit.atomicxcore.impl.live

/**
 * Each value is the exact channel or command name given to the engine, so changing the text
 * changes what is addressed.
 */
private const val eventChannel = "LiveModule.event"

private const val listEventChannel = "LiveListModule.event"

private const val listStateChannel = "LiveListModule.stateChanged"

private const val kFetchLiveList = "LiveListModule.fetchLiveList"

private const val kFetchLiveInfo = "LiveListModule.fetchLiveInfo"

private const val kStartLive = "LiveListModule.startLive"

private const val kJoinLive = "LiveListModule.joinLive"

private const val kLeaveLive = "LiveListModule.leaveLive"

private const val kEndLive = "LiveListModule.endLive"

/**
 * The metadata and info keys use the LiveModule prefix, not LiveListModule.
 */
private const val kQueryMetaData = "LiveModule.queryMetaData"

private const val kUpdateLiveMetaData = "LiveModule.updateLiveMetaData"

private const val kUpdateLiveInfo = "LiveModule.updateLiveInfo"

private const val kReset = "LiveListModule.reset"
