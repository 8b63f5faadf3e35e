/*
 * Loads the conversation list through the store and then, if the activity is still alive, builds a
 * multi-choice dialog over the loaded conversations. When the user sends, it reports the IDs of
 * the checked conversations. show must be called first, because dismiss only acts on a dialog that
 * open has already built.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui.forward

import android.app.Activity
import android.app.AlertDialog
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationListStore
import io.trtc.tuikit.atomicx.widget.basicwidget.toast.AtomicToast
import io.trtc.tuikit.chat.uikit.R

/**
 * Lists the user's conversations to pick forward targets from; send hands back the picked
 * conversation IDs (nothing when none is picked).
 */
class ForwardTargetSelectorDialog @JvmOverloads constructor(
    private val activity: Activity,
    private val onSelected: (List<String>) -> Unit,
    private val store: ConversationListStore = ConversationListStore.create(),
) {
    private var dialog: AlertDialog? = null

    fun show() {
        store.loadConversations(object : CompletionHandler {
            override fun onSuccess() {
                // The load answers asynchronously, so the activity may have finished by the time
                // it returns; in that case no dialog is built for it.
                if (activity.isFinishing || activity.isDestroyed) return
                open()
            }

            override fun onFailure(code: Int, desc: String) {
                AtomicToast.show(activity, desc, AtomicToast.Style.ERROR)
            }
        })
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    private fun open() {
        val conversations = store.state.conversationList.value
        // checked is indexed like conversations and names. The multi-choice listener writes into
        // it and the send button reads from it, so all three lists must stay in the same order.
        val checked = BooleanArray(conversations.size)
        // A null or blank title falls back to the conversation ID; for example, a title of "  "
        // shows the ID instead.
        val names = conversations.map { it.title?.takeIf { title -> title.isNotBlank() } ?: it.conversationID }
        dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.forward_select_title)
            .setMultiChoiceItems(names.toTypedArray(), checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton(R.string.forward_send) { _, _ ->
                val picked = conversations.filterIndexed { index, _ -> checked[index] }.map { it.conversationID }
                if (picked.isNotEmpty()) onSelected(picked)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
