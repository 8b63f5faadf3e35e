/*
 * Maps integer push result codes to named outcomes: zero is success, negatives are failures.
 */
package io.trtc.tuikit.atomicxcore.api.live

import kotlin.jvm.JvmStatic

enum class PusherCode(val code: Int) {
    OK(0),

    ERROR_INVALID_PARAMETER(-1),

    ERROR_INVALID_STATE(-2),

    ERROR_START_PUSH_REQUEST_FAILED(-3),

    ERROR_UPDATE_CONFIG_REQUEST_FAILED(-4);

    companion object {
        @JvmStatic
        fun parse(code: Int): PusherCode {
            // Unknown codes, such as 5, fall back to ERROR_INVALID_PARAMETER.
            return values().firstOrNull { it.code == code } ?: ERROR_INVALID_PARAMETER
        }
    }
}
