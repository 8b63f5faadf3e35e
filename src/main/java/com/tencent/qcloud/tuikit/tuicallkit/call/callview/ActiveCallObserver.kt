package com.tencent.qcloud.tuikit.tuicallkit.call.callview

import io.trtc.tuikit.atomicxcore.api.call.CallStore

// Collects the active call state of the shared call store.
class ActiveCallObserver(private val view: CallView) {
    suspend fun observe() {
        // Suspends while the flow emits; cancel the calling coroutine to stop.
        CallStore.shared.observerState.activeCall.collect(ActiveCallCollector(view))
    }
}
