/*
 * Render rotations whose values are indices 0 to 3, not degrees.
 */
package io.trtc.tuikit.atomicxcore.api.live

enum class PlayerRenderRotation(val value: Int) {
    ROTATION_0(0),
    ROTATION_90(1),
    ROTATION_180(2),
    ROTATION_270(3);

    companion object {
        @JvmStatic
        fun parse(value: Int): PlayerRenderRotation = values().find { it.value == value } ?: ROTATION_0
    }
}
