/*
 * Adapts the conversation-info handler to a single nullable callback: success passes the fetched
 * ConversationInfo, and any failure passes null, dropping the code and description.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import io.trtc.tuikit.atomicxcore.api.conversation.ConversationInfo
import io.trtc.tuikit.atomicxcore.api.conversation.GetConversationInfoCompletionHandler

class ConversationInfoCallback(
    private val onResult: (ConversationInfo?) -> Unit
) : GetConversationInfoCompletionHandler {
    override fun onSuccess(conversationInfo: ConversationInfo) {
        onResult(conversationInfo)
    }

    override fun onFailure(code: Int, desc: String) {
        onResult(null)
    }
}
