package io.trtc.tuikit.chat.uikit.components.messagelist.ui

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine

internal class CombinedDisplayedMessagesCollector(
    private val displayedMessages: Flow<List<MessageInfo>>,
    private val view: MessageListView,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val loadState = view.viewModel.initialHistoryLoadState
        // combine re-emits the load state whenever the displayed list changes, so the status view
        // is refreshed after each list update. Nothing emits until both flows have produced a
        // value.
        combine(displayedMessages, loadState) { _, state -> state }.collectLatest(
            InitialHistoryStatusCollector(view),
        )
    }
}
