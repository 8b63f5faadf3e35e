/*
 * Collects the config's transcription-changed flow into a TranscriptionCollector tied to the given
 * call view, suspending while collection runs.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call.callview

import com.tencent.qcloud.tuikit.tuicallkit.call.CallKitConfig

internal class TranscriptionObserver(private val callView: CallView) {
    suspend fun observe() {
        CallKitConfig.shared.transcriptionChanged.collect(
            TranscriptionCollector(callView)
        )
    }
}
