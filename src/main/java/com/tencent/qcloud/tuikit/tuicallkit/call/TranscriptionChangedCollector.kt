/*
 * Collector that reapplies the transcription state through CallLauncher on each change signal; the
 * Unit value is ignored.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call

import kotlinx.coroutines.flow.FlowCollector

internal object TranscriptionChangedCollector : FlowCollector<Unit> {

    override suspend fun emit(value: Unit) {
        CallLauncher.applyTranscriptionState()
    }
}
