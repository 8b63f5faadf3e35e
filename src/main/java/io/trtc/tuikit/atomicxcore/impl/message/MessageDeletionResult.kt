/*
 * Immutable value pairing a message list and a pinned-message list with a flag named changed.
 */
package io.trtc.tuikit.atomicxcore.impl.message

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

data class MessageDeletionResult(
    val messageList: List<MessageInfo>,
    val pinnedMessageList: List<MessageInfo>,
    val changed: Boolean,
)
