/*
 * Sends read receipts, in one store call, for those messages that came from others and asked for
 * one, and skips the call when none qualify.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

internal class SendReadReceiptsAction(
    private val messages: List<MessageInfo>,
    private val viewModel: MessageListViewModel
) {

    fun run() {
        val messagesNeedReadReceipt = messages.filter { !it.isSentBySelf && it.needReadReceipt }
        if (messagesNeedReadReceipt.isNotEmpty()) {
            viewModel.messageListStore.sendMessageReadReceipts(messagesNeedReadReceipt, null)
        }
    }
}
