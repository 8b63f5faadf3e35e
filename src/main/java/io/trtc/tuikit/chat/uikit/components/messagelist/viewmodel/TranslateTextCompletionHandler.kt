/*
 * Completion for one translation request: success hands the message ID to the view model to settle
 * its spinner state, while failure itself removes the ID from the pending and processing sets and
 * shows a warning toast.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import io.trtc.tuikit.atomicx.widget.basicwidget.toast.AtomicToast
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.impl.common.ContextProvider
import io.trtc.tuikit.chat.uikit.R

internal class TranslateTextCompletionHandler(
    private val viewModel: MessageListViewModel,
    private val msgId: String
) : CompletionHandler {

    override fun onSuccess() {
        viewModel.handleTranslateSuccess(msgId)
    }

    override fun onFailure(code: Int, desc: String) {
        viewModel.pendingSuccessfulTranslationMessageIds.remove(msgId)
        viewModel._processingAuxiliaryTextMessageIds.value =
            viewModel._processingAuxiliaryTextMessageIds.value - msgId

        // Without an application context the state is still cleared but no toast is shown.
        val ctx = ContextProvider.applicationContext ?: return
        AtomicToast.show(
            ctx,
            ctx.getString(R.string.message_list_translate_failed),
            AtomicToast.Style.WARNING
        )
    }
}
