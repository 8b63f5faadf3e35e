/*
 * Collects CallKitConfig's transcriptionChanged signal and passes each emission to
 * TranscriptionChangedCollector.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call

internal class TranscriptionChangedObserverTask {

    suspend fun run() {
        CallKitConfig.shared
            .transcriptionChanged
            .collect(TranscriptionChangedCollector)
    }
}
