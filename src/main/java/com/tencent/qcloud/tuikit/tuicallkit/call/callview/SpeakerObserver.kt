/*
 * Collects the shared device store's current-speaker flow into a SpeakerCollector tied to the
 * given call view, suspending while collection runs.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call.callview

import io.trtc.tuikit.atomicxcore.api.device.DeviceStore

internal class SpeakerObserver(private val callView: CallView) {
    suspend fun observe() {
        DeviceStore.shared().deviceState.currentSpeaker.collect(
            SpeakerCollector(callView)
        )
    }
}
