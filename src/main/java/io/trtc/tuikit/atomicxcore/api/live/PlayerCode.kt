/*
 * Maps integer player result codes to enum values, treating any unrecognised code as invalid.
 */
package io.trtc.tuikit.atomicxcore.api.live

enum class PlayerCode(val code: Int) {
    OK(0),
    ERROR_INVALID_PARAMETER(-1001);

    companion object {
        @JvmStatic
        fun parse(code: Int): PlayerCode = values().find { it.code == code } ?: ERROR_INVALID_PARAMETER
    }
}
