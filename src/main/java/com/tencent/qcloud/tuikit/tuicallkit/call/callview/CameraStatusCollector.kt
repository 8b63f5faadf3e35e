/*
 * Sets the video overlay's camera-off state from each camera status emission, but only during a
 * video call; any status other than ON counts as off.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call.callview

import io.trtc.tuikit.atomicxcore.api.device.DeviceStatus
import kotlinx.coroutines.flow.FlowCollector

internal class CameraStatusCollector(private val callView: CallView): FlowCollector<DeviceStatus> {
    override suspend fun emit(value: DeviceStatus) {
        if (callView.isVideo()) {
            callView.videoCallingOverlay?.setCameraOff(value != DeviceStatus.ON)
        }
    }
}
