/*
 * Maps the initial history load state onto the status view: it is hidden once LOADED and otherwise
 * visible with a loading or failure message. It is clickable and focusable only in the FAILED
 * state.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui

import android.view.View
import io.trtc.tuikit.chat.uikit.R
import io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel.InitialHistoryLoadState

internal class InitialHistoryStatusCollector(
    private val view: MessageListView,
) : suspend (InitialHistoryLoadState) -> Unit {
    override suspend fun invoke(state: InitialHistoryLoadState) {
        val showFailed = state == InitialHistoryLoadState.FAILED
        // Every state except LOADED, including FAILED, keeps the view visible.
        view.initialHistoryStatusView.visibility = if (state == InitialHistoryLoadState.LOADED) View.GONE else View.VISIBLE
        view.initialHistoryStatusView.isClickable = showFailed
        view.initialHistoryStatusView.isFocusable = showFailed
        view.initialHistoryStatusView.setText(
            if (showFailed) {
                R.string.message_list_history_load_failed
            } else {
                R.string.message_list_history_loading
            },
        )
    }
}
