package com.tencent.qcloud.tuikit.tuicallkit.call

import io.trtc.tuikit.atomicxcore.api.device.DeviceInfo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits, from each device list, the first device whose identifier matches the target.
 * 从每个设备列表中发射第一个标识符与目标匹配的设备。
 */
internal class TargetDeviceFlow(
    private val upstream: Flow<List<DeviceInfo>>,
    private val targetId: String,
) : Flow<DeviceInfo> {

    override suspend fun collect(collector: FlowCollector<DeviceInfo>) {
        // A list without the target emits nothing; a list with duplicate ids emits only the first
        // match.
        upstream.collect { devices ->
            devices.firstOrNull { it.deviceId == targetId }?.let { collector.emit(it) }
        }
    }
}
