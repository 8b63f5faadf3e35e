@file:JvmName("MessageListExtensionsKt")

package io.trtc.tuikit.chat.uikit.components.messagelist.utils

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

/** The sender's nickname, or the user ID when there is none. */
fun getSenderDisplayName(message: MessageInfo): String {
    val sender = message.from ?: return ""
    return sender.nickname?.takeIf { it.isNotBlank() } ?: sender.userID.orEmpty()
}
