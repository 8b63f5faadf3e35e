/*
 * Supplies the view model's message list on demand, reading its current value on each call.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

internal class ForwardMessageListProvider(
    private val viewModel: MessageListViewModel
) : Function0<List<MessageInfo>> {
    override fun invoke(): List<MessageInfo> {
        return viewModel.messageList.value
    }
}
