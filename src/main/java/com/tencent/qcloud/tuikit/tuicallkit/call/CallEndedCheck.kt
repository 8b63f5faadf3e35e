package com.tencent.qcloud.tuikit.tuicallkit.call

import io.trtc.tuikit.atomicxcore.api.call.CallEndReason
import io.trtc.tuikit.atomicxcore.api.call.CallStore

/**
 * Routes call ended only when the ended call is not the last rejected group call and either no call is active or it is the active call.
 * 仅当结束的通话不是最近拒绝的群通话，且当前无活跃通话或其即为活跃通话时，才路由通话结束事件。
 */
internal suspend fun checkCallEnded(
    callId: String,
    reason: CallEndReason,
    userId: String,
) {
    val activeCallId = CallStore.shared.observerState.activeCall.value.callId
    // End events for the group call just rejected are always dropped, even when no call is active.
    if (callId == CallLauncher.lastRejectedGroupCallId) {
        return
    }

    // An empty active id means no call is active, so the event is still routed.
    if (activeCallId.isNotEmpty() && activeCallId != callId) {
        return
    }
    CallLauncher.handleCallEnded(reason, userId)
}
