/*
 * Ignores the emitted speaker value and, on each current-speaker emission, asks the call view to
 * refresh its route bubble if visible.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call.callview

import io.trtc.tuikit.atomicxcore.api.device.DeviceInfo
import kotlinx.coroutines.flow.FlowCollector

internal class SpeakerCollector(private val callView: CallView): FlowCollector<DeviceInfo?> {
    override suspend fun emit(value: DeviceInfo?) {
        callView.refreshRouteBubbleIfVisible()
    }
}
