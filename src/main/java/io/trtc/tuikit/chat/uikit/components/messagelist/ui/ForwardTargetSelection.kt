package io.trtc.tuikit.chat.uikit.components.messagelist.ui

import android.content.Context
import io.trtc.tuikit.atomicx.widget.basicwidget.toast.AtomicToast
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.chat.uikit.R
import io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel.SendAuxiliaryTextToConversationsAction

/** Sends a voice-to-text or translation result as text to the chats picked in the selector. */
internal class ForwardTargetSelection(
    private val view: MessageListView,
    private val text: String,
) : (List<String>) -> Unit {
    override fun invoke(conversationIDs: List<String>) {
        if (conversationIDs.isEmpty()) return
        val context: Context = view.context
        SendAuxiliaryTextToConversationsAction(conversationIDs, text, view.viewModel, object : CompletionHandler {
            override fun onSuccess() = Unit

            override fun onFailure(code: Int, desc: String) {
                AtomicToast.show(
                    context,
                    desc.ifBlank { context.getString(R.string.message_list_forward_failed_tip) },
                    AtomicToast.Style.WARNING,
                )
            }
        }).run()
    }
}
