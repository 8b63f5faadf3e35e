package io.trtc.tuikit.atomicxcore.api.device

/**
 * How the local camera image is mirrored.
 */
enum class MirrorType(val value: Int) {
    AUTO(0),
    ENABLE(1),
    DISABLE(2);

    companion object {
        /** An unknown number gives AUTO. */
        @JvmStatic
        fun parse(value: Int): MirrorType = entries.firstOrNull { it.value == value } ?: AUTO
    }
}
