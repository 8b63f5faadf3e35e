package com.tencent.qcloud.tuikit.tuicallkit.call

import io.trtc.tuikit.atomicxcore.api.call.CallParticipantStatus
import io.trtc.tuikit.atomicxcore.api.call.CallState

/**
 * Accepts the incoming invitation if it is still the active call and the local user is still waiting.
 * 若该邀请仍为当前活跃通话且本端用户仍处于等待状态，则接听。
 */
internal class AcceptIncomingAction(
    private val state: CallState,
    private val callId: String,
) : () -> Unit {

    override fun invoke() {
        // Both checks drop a stale action: another call may now be active, or the local user is no
        // longer waiting.
        if (state.activeCall.value.callId == callId &&
            state.selfInfo.value.status == CallParticipantStatus.Waiting
        ) {
            CallLauncher.respondIncoming(true)
        }
    }
}
