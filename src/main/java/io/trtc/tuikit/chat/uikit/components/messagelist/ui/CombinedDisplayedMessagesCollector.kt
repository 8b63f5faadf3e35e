package io.trtc.tuikit.chat.uikit.components.messagelist.ui

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel.InitialHistoryLoadState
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
        // is refreshed after each list update; a list that shows messages counts as loaded.
        // Nothing emits until both flows have produced a value.
        combine(displayedMessages, loadState) { messages, state ->
            if (messages.isEmpty()) state else InitialHistoryLoadState.LOADED
        }.collectLatest(
            InitialHistoryStatusCollector(view),
        )
    }
}
