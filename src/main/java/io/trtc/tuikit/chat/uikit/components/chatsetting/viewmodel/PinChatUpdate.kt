/*
 * Acts as a function that returns a copy of a conversation with its pinned flag set to the stored
 * value.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.conversation.ConversationInfo

internal class PinChatUpdate(
    private val pinned: Boolean
) : (ConversationInfo) -> ConversationInfo {
    override fun invoke(it: ConversationInfo): ConversationInfo {
        return it.copy(isPinned = pinned)
    }
}
