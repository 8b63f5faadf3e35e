/*
 * Shows or hides the older and newer loading indicators from each LoadingState; the two flags are
 * read separately, so both indicators can be visible at once.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui

import android.view.View
import io.trtc.tuikit.chat.uikit.components.messagelist.model.LoadingState

internal class LoadingStateCollector(
    private val view: MessageListView,
) : suspend (LoadingState) -> Unit {
    override suspend fun invoke(state: LoadingState) {
        view.loadingOlderView.visibility = if (state.isLoadingOlder) View.VISIBLE else View.GONE
        view.loadingNewerView.visibility = if (state.isLoadingNewer) View.VISIBLE else View.GONE
    }
}
