/*
 * Exposes the view model's text translation as a (MessageInfo) -> Unit function value.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

internal class TranslateTextAction(
    private val viewModel: MessageListViewModel
) : Function1<MessageInfo, Unit> {
    override fun invoke(message: MessageInfo) {
        viewModel.translateText(message)
    }
}
