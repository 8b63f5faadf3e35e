/*
 * Collects the shared device store's camera status flow into a CameraStatusCollector tied to the
 * given call view, suspending while collection runs.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call.callview

import io.trtc.tuikit.atomicxcore.api.device.DeviceStore

internal class CameraStatusObserver(private val callView: CallView) {
    suspend fun observe() {
        DeviceStore.shared().deviceState.cameraStatus.collect(
            CameraStatusCollector(callView)
        )
    }
}
