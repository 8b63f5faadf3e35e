/*
 * Conversation-info completion handler that ignores both the success result and the failure code
 * and description, so callers using it get no feedback.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import io.trtc.tuikit.atomicxcore.api.conversation.ConversationInfo
import io.trtc.tuikit.atomicxcore.api.conversation.GetConversationInfoCompletionHandler

class ConversationInfoHandler : GetConversationInfoCompletionHandler {
  override fun onFailure(code: Int, desc: String) {
    // No-op on failure.
  }

  override fun onSuccess(conversationInfo: ConversationInfo) {
    // No-op on success.
  }
}
