/*
 * Refreshes the input view's send button for each chatbot state, reading visibility from the
 * view's coordinator; the incoming state acts only as the trigger.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.ui

import io.trtc.tuikit.chat.uikit.components.chatbot.ChatbotConversationState

/**
 * 收集 ChatbotConversationState 变化，并刷新发送按钮可见性。
 */
internal class ChatbotStateCollector(private val view: MessageInputView) {

    suspend operator fun invoke(state: ChatbotConversationState) {
        // coordinator 为 lateinit，尚未初始化时跳过
        val coordinator = try {
            view.coordinator
        } catch (e: UninitializedPropertyAccessException) {
            return
        }
        view.updateSendButtonVisibility(coordinator.state.value)
    }
}
