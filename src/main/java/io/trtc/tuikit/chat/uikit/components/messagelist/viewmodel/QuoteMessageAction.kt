/*
 * Exposes the view model's quote action as a function value taking the message to quote and a text
 * string.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

internal class QuoteMessageAction(
    private val viewModel: MessageListViewModel
) : Function2<MessageInfo, String, Unit> {
    override fun invoke(message: MessageInfo, text: String) {
        viewModel.quoteMessage(message, text)
    }
}
