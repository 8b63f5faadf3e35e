package io.trtc.tuikit.chat.uikit.components.messagelist.ui

/** Refreshes all message rows through the list adapter. */
internal class NotifyAdapterChanged(private val view: MessageListView) : () -> Unit {
    /**
     * Implements a no-argument callback that the reaction detail dialog receives.
     */
    override fun invoke() {
        view.adapter.notifyDataSetChanged()
    }
}
