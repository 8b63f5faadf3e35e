/*
 * Keys a device request by sender and device, e.g. sender "u1" with device value 2 gives "u1:2".
 */
package io.trtc.tuikit.atomicxcore.impl.room

import io.trtc.tuikit.atomicxcore.api.room.DeviceRequestInfo

import kotlin.jvm.functions.Function1

internal object ApplyStateDeviceRequestKey5 : Function1<DeviceRequestInfo, String> {

    override fun invoke(it: DeviceRequestInfo): String {
        return it.senderUserID + ":" + it.device.value
    }
}
