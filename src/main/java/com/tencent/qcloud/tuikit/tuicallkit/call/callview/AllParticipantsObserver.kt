package com.tencent.qcloud.tuikit.tuicallkit.call.callview

import io.trtc.tuikit.atomicxcore.api.call.CallStore

// Collects the participant set of the shared call store.
class AllParticipantsObserver(private val view: CallView) {
    suspend fun observe() {
        // Suspends while the flow emits; each set goes through ParticipantsCollector.
        CallStore.shared.observerState.allParticipants.collect(ParticipantsCollector(view))
    }
}
