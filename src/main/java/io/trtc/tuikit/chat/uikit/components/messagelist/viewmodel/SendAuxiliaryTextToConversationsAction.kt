/*
 * Sends one text as a new text message to each of several conversations and reports one result
 * when every send has called back. Each send carries the app's read-receipt setting and offline
 * push info built from a temporary text message. Two counters shared by all callbacks decide when
 * the completion fires.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageInputStore
import io.trtc.tuikit.atomicxcore.api.message.MessageType
import io.trtc.tuikit.atomicxcore.api.message.SendMessageOption
import io.trtc.tuikit.atomicxcore.api.message.SendMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.TextMessagePayload
import io.trtc.tuikit.chat.uikit.components.config.AppBuilderConfig

internal class SendAuxiliaryTextToConversationsAction(
    private val conversationIDList: List<String>,
    private val text: String,
    private val model: MessageListViewModel,
    private val completion: CompletionHandler?
) {

    fun run() {
        var successCount = 0
        var failureCount = 0

        // Sends start one after another without waiting for earlier ones; with an empty list
        // nothing is sent and completion is never called.
        conversationIDList.forEach { conversationID ->
            val store = MessageInputStore.create(conversationID)
            val payload = SendMessagePayload.TextSendMessagePayload(text)
            // Only used to build the offline push info for this conversation
            val offlinePushInfoMessage = MessageInfo().apply {
                messageType = MessageType.TEXT
                messagePayload = TextMessagePayload(text)
            }
            val option = SendMessageOption(
                needReadReceipt = AppBuilderConfig.enableReadReceipt,
                offlinePushInfo = model.createOfflinePushInfoForConversation(
                    conversationID,
                    offlinePushInfoMessage
                )
            )
            // Example with three targets: success, failure, success ends in onFailure(-1, ...) on
            // the last success; success, success, failure passes the failing code and description
            // on instead.
            store.sendMessage(payload, option, object : CompletionHandler {
                override fun onSuccess() {
                    successCount++
                    if (successCount + failureCount == conversationIDList.size) {
                        if (failureCount == 0) {
                            completion?.onSuccess()
                        } else {
                            completion?.onFailure(-1, "Some messages failed to send")
                        }
                    }
                }

                override fun onFailure(code: Int, desc: String) {
                    // When the last callback is a failure, its own code and description are
                    // reported, whatever came before.
                    failureCount++
                    if (successCount + failureCount == conversationIDList.size) {
                        completion?.onFailure(code, desc)
                    }
                }
            })
        }
    }
}
