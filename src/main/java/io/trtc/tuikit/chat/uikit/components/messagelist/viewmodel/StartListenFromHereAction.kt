/*
 * Exposes the view model's startListenFromHere call as a (MessageInfo) -> Unit function value.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

internal class StartListenFromHereAction(
    private val viewModel: MessageListViewModel
) : Function1<MessageInfo, Unit> {
    override fun invoke(message: MessageInfo) {
        viewModel.startListenFromHere(message)
    }
}
