/*
 * Maps integer device codes to microphone, camera or screen-share types.
 */
package io.trtc.tuikit.atomicxcore.api.device

enum class DeviceType(val value: Int) {
    MICROPHONE(1),
    CAMERA(2),
    SCREEN_SHARE(3);

    companion object {
        private val valueMap: Map<Int, DeviceType> = DeviceType.entries.associateBy { it.value }

        @JvmStatic
        fun parse(value: Int): DeviceType {
            // Unknown codes, e.g. 0 or 7, fall back to MICROPHONE.
            return valueMap[value] ?: MICROPHONE
        }
    }
}
