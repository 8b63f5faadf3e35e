/*
 * Holds the string keys for message-send notifications, one each for the begin, progress, success
 * and failure stages.
 */
package io.trtc.tuikit.atomicxcore.impl.message

data object MessageSendNotifyKey {
    const val ON_MESSAGE_SEND_PROGRESS: String = "onMessageSendProgress"
    const val ON_MESSAGE_SEND_SUCCESS: String = "onMessageSendSuccess"
    const val ON_MESSAGE_SEND_FAILED: String = "onMessageSendFailed"
    const val ON_MESSAGE_SEND_BEGIN: String = "onMessageSendBegin"
}
