/*
 * Maps integer push connection states to named values.
 */
package io.trtc.tuikit.atomicxcore.api.live

import kotlin.jvm.JvmStatic

enum class PusherConnectState(val value: Int) {
    DISCONNECTED(0),
    CONNECTING(1),
    CONNECTED(2);

    companion object {
        @JvmStatic
        fun parse(value: Int): PusherConnectState {
            // Unknown values, such as 7, fall back to DISCONNECTED.
            return values().firstOrNull { it.value == value } ?: DISCONNECTED
        }
    }
}
