/*
 * Callable wrapper that passes the current window, the new messages and the newer-loading flag
 * straight to a LiveHistoryMerger and returns its merged list.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

internal class WindowMessagesMerger(
    private val merger: LiveHistoryMerger
) {

    suspend operator fun invoke(
        currentWindowMessages: List<MessageInfo>,
        newMessages: List<MessageInfo>,
        isLoadingNewerMode: Boolean
    ): List<MessageInfo> {
        return merger.merge(
            currentWindowMessages,
            newMessages,
            isLoadingNewerMode
        )
    }
}
