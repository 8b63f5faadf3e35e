/*
 * Exposes the dialog state store's single-message forward display as a (MessageInfo) -> Unit
 * function value.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

internal class ShowSingleMessageForwardAction(
    private val store: MessageListDialogStateStore
) : Function1<MessageInfo, Unit> {
    override fun invoke(message: MessageInfo) {
        store.showSingleMessageForward(message)
    }
}
