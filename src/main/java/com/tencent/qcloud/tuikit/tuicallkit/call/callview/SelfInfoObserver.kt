package com.tencent.qcloud.tuikit.tuicallkit.call.callview

import io.trtc.tuikit.atomicxcore.api.call.CallStore

// Collects the self info state of the shared call store.
class SelfInfoObserver(private val view: CallView) {
    suspend fun observe() {
        // Suspends while the flow emits; cancel the calling coroutine to stop observing.
        CallStore.shared.observerState.selfInfo.collect(SelfStatusCollector(view))
    }
}
