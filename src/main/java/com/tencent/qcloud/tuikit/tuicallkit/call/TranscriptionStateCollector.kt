/*
 * Collector that reapplies the transcription state on each emitted key string; the string's
 * content is not read.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call

import kotlinx.coroutines.flow.FlowCollector

internal object TranscriptionStateCollector : FlowCollector<String> {

    override suspend fun emit(value: String) {
        CallLauncher.applyTranscriptionState()
    }
}
