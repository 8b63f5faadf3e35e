/*
 * Publishes the first conversation in the list whose ID matches the view model's conversation; if
 * none matches, the published value stays as it was.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel

import io.trtc.tuikit.atomicxcore.api.conversation.ConversationInfo

internal suspend fun updateConversationInfo(list: List<ConversationInfo>, model: MessageInputViewModel) {
        val target =
            list.firstOrNull { it.conversationID == model.conversationID }
        if (target != null) model._conversationInfo.value = target
    }
