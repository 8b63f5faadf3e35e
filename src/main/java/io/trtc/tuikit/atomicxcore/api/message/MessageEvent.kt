/*
 * Sealed set of message events; its only case wraps a newly received MessageInfo.
 */
package io.trtc.tuikit.atomicxcore.api.message

sealed class MessageEvent {
    data class OnReceiveNewMessage(val message: MessageInfo) : MessageEvent()
}
