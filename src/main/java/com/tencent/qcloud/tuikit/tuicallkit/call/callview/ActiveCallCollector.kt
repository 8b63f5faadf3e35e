package com.tencent.qcloud.tuikit.tuicallkit.call.callview

import io.trtc.tuikit.atomicxcore.api.call.CallInfo
import kotlinx.coroutines.flow.FlowCollector

// Active call change: reload the waiting list while ringing.
class ActiveCallCollector(private val view: CallView) : FlowCollector<CallInfo> {
    override suspend fun emit(call: CallInfo) {
        // The call value is unused; any change only refreshes the waiting list during incoming
        // ringing.
        view.waitingParticipantsView?.takeIf { view.isIncomingRinging() }?.reload()
    }
}
