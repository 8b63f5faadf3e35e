package io.trtc.tuikit.chat.uikit.components.messagelist.ui

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.chat.uikit.components.chatbot.ChatbotConversationController

/** Forwards the current message list to the chatbot conversation controller. */
internal fun ChatbotConversationController.notifyChatbotMessagesChanged(list: List<MessageInfo>) {
    // The list is passed unchanged, so the controller receives every update, including empty
    // lists.
    onMessagesChanged(list)
}
