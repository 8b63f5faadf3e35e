/*
 * Watches the active call and the local user's status and reapplies the transcription state when
 * either changes.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call

import io.trtc.tuikit.atomicxcore.api.call.CallStore
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

internal class TranscriptionStateObserverTask {

    suspend fun run() {
        val callState = CallStore.shared.observerState
        combine(
            callState.activeCall,
            callState.selfInfo
        ) { call, self ->
            "${call.callId}|${self.status}"
        }
            .distinctUntilChanged()
            .collect(TranscriptionStateCollector)
    }
}
