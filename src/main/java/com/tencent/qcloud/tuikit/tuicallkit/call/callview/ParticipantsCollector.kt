package com.tencent.qcloud.tuikit.tuicallkit.call.callview

import io.trtc.tuikit.atomicxcore.api.call.CallParticipantInfo
import kotlinx.coroutines.flow.FlowCollector

// Participants change: refresh waiting list, switch to multi mode if needed, and diff participant states.
class ParticipantsCollector(private val view: CallView) : FlowCollector<LinkedHashSet<CallParticipantInfo>> {
    override suspend fun emit(participants: LinkedHashSet<CallParticipantInfo>) {
        // The waiting list is reloaded only during incoming ringing.
        view.waitingParticipantsView?.takeIf { view.isIncomingRinging() }?.reload()
        // Multi mode is entered once, and never while an incoming call is still ringing.
        if (!view.didEnterMultiMode && !view.isIncomingRinging() && view.isMulti()) {
            view.enterMultiMode()
        }
        view.refreshTranscriptLayoutMode()
        // Pairs keep the set's insertion order.
        view.diffParticipantChanges(participants.map { it.id to it.status })
    }
}
