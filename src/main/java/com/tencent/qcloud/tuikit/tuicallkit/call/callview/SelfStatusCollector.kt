/*
 * Watches the local participant's info and starts the connected transition when its status reads
 * Accept.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call.callview

import io.trtc.tuikit.atomicxcore.api.call.CallParticipantInfo
import io.trtc.tuikit.atomicxcore.api.call.CallParticipantStatus
import kotlinx.coroutines.flow.FlowCollector

// Transition to in-call once the self info is accepted.
class SelfStatusCollector(private val view: CallView) : FlowCollector<CallParticipantInfo> {
    override suspend fun emit(selfInfo: CallParticipantInfo) {
        // Any status other than Accept is ignored, and handleConnected is skipped while the view
        // already reports hasConnected.
        if (selfInfo.status == CallParticipantStatus.Accept && !view.hasConnected) {
            view.handleConnected()
        }
    }
}
