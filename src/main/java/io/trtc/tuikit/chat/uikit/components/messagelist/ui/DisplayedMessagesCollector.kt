/*
 * Hands each displayed message list to SubmitDisplayedMessagesAction through collectLatest, which
 * cancels a still-running handler when a newer list arrives, so the newest list wins.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

internal class DisplayedMessagesCollector(
    private val displayedMessages: Flow<List<MessageInfo>>,
    private val view: MessageListView,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        displayedMessages.collectLatest(SubmitDisplayedMessagesAction(view))
    }
}
