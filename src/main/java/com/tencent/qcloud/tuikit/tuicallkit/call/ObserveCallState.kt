package com.tencent.qcloud.tuikit.tuicallkit.call

import io.trtc.tuikit.atomicxcore.api.call.CallStore

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Routes to the current state whenever the active call or the local participant state changes.
 * 每当活跃通话或本端参与者状态变化时，路由到当前状态。
 */
internal suspend fun observeCallState() {
    // The key joins only the fields routing depends on, so distinctUntilChanged skips updates that
    // change none of them.
    combine(
        CallStore.shared.observerState.activeCall,
        CallStore.shared.observerState.selfInfo,
    ) { callInfo, selfInfo ->
        "${callInfo.callId}|${selfInfo.status}|${callInfo.inviterId}|${callInfo.mediaType}|${callInfo.chatGroupId}"
    }
        .distinctUntilChanged()
        .collect {
            CallLauncher.routeToCurrentState()
        }
}
