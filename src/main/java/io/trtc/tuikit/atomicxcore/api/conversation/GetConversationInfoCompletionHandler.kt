/*
 * Result callback of getConversationInfo: one conversation, or an error code and text.
 */
package io.trtc.tuikit.atomicxcore.api.conversation

interface GetConversationInfoCompletionHandler {
    fun onSuccess(conversationInfo: ConversationInfo)

    fun onFailure(code: Int, desc: String)
}
