/*
 * Builds offline push info for a conversation ID through the view model, always passing an empty
 * string as the first argument.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import io.trtc.tuikit.atomicxcore.api.message.OfflinePushInfo

internal class OfflinePushInfoProvider(
    private val viewModel: MessageListViewModel
) : Function1<String, OfflinePushInfo?> {
    override fun invoke(conversationID: String): OfflinePushInfo? {
        return viewModel.createOfflinePushInfoForMultiConversation("", conversationID)
    }
}
