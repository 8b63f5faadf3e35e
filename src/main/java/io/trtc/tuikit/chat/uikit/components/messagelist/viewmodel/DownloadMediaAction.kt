/*
 * Exposes the view model's media download as a three-argument function value: the message, which
 * media file type to fetch, and the CompletionHandler to notify.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

internal class DownloadMediaAction(
    private val viewModel: MessageListViewModel
) : Function3<MessageInfo, MessageMediaFileType, CompletionHandler, Unit> {
    override fun invoke(
        message: MessageInfo,
        type: MessageMediaFileType,
        callback: CompletionHandler
    ) {
        viewModel.downloadMessageMedia(message, type, callback)
    }
}
