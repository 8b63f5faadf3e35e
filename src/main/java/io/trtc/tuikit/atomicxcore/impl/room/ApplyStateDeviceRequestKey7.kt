/*
 * Builds the key sender ID, colon, device value, so sender "u1" with device value 3 gives "u1:3".
 */
package io.trtc.tuikit.atomicxcore.impl.room

import io.trtc.tuikit.atomicxcore.api.room.DeviceRequestInfo

import kotlin.jvm.functions.Function1

internal object ApplyStateDeviceRequestKey7 : Function1<DeviceRequestInfo, String> {

    override fun invoke(it: DeviceRequestInfo): String {
        return it.senderUserID + ":" + it.device.value
    }
}
