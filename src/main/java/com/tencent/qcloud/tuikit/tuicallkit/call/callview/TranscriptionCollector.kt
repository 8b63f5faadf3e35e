/*
 * Handles each transcription-changed signal by refreshing transcript visibility, then briefly
 * shows the tap hint only on an off-to-on switch after the call connected during video.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call.callview

import com.tencent.qcloud.tuikit.tuicallkit.call.CallKitConfig
import kotlinx.coroutines.flow.FlowCollector

internal class TranscriptionCollector(private val callView: CallView): FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        callView.refreshTranscriptVisibility()
        val isEnabled = CallKitConfig.shared.enableAITranscriber
        // Show the tap hint when transcription is switched on during a connected video call
        if (isEnabled && !callView.lastTranscriptionEnabled && callView.hasConnected) {
            if (callView.isVideo()) {
                callView.tapHintPill.showTemporarily()
            }
        }
        // Stored after the check so the next signal compares against it; repeated enabled signals
        // never reshow the hint.
        callView.lastTranscriptionEnabled = isEnabled
    }
}
