/*
 * Waits until the target speaker appears in the device list, then switches to it unless the call
 * has moved on or a usable external speaker is already selected. run suspends until the first
 * speakerList emission that contains targetId, so it does not return while that device is absent.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call

import io.trtc.tuikit.atomicxcore.api.call.CallState
import io.trtc.tuikit.atomicxcore.api.device.DeviceStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull

/**
 * 等待目标扬声器出现在设备列表中；若当前扬声器不是可用的外部设备，则切换到目标扬声器。
 */
internal class PrepareCallSpeakerTask(
    private val store: DeviceStore,
    private val callState: CallState,
    private val callId: String,
    private val targetId: String
) {
    suspend fun run() {
        val deviceState = store.deviceState
        val targetSpeaker = deviceState.speakerList
            .mapNotNull { list -> list.firstOrNull { it.deviceId == targetId } }
            .first()

        // The wait may be long, so stop if another call is now active or CallLauncher no longer
        // marks this call as prepared.
        if (callState.activeCall.value.callId != callId || CallLauncher.preparedCallId != callId) {
            return
        }

        val currentDeviceId = deviceState.currentSpeaker.value.deviceId
        // speaker_0 and speaker_1 never count as a kept device; for example, current speaker_1
        // with target headset_a goes on to the switch.
        val currentDeviceStillExists = currentDeviceId.isNotBlank() &&
            currentDeviceId != "speaker_0" &&
            currentDeviceId != "speaker_1" &&
            deviceState.speakerList.value.any { it.deviceId == currentDeviceId }
        if (currentDeviceStillExists) {
            return
        }
        // Reached with current equal to target only when the target is speaker_0, speaker_1 or
        // blank; any other matching id already returned above.
        if (currentDeviceId == targetId) {
            return
        }

        store.setCurrentSpeaker(targetSpeaker)
    }
}
