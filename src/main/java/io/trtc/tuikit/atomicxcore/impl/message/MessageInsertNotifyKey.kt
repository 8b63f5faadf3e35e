/*
 * Holds one compile-time string constant, used as the key for the message-inserted notification.
 */
package io.trtc.tuikit.atomicxcore.impl.message

data object MessageInsertNotifyKey {
    const val ON_MESSAGE_INSERTED = "onMessageInserted"
}
