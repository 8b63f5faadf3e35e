/*
 * Forwards the pinned flag of each upstream value, cast to a nullable ConversationInfo, and emits
 * false when the conversation is null.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.conversation.ConversationInfo
import kotlinx.coroutines.flow.FlowCollector

internal class PinnedCollector<T>(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val pinned = (value as ConversationInfo?)?.isPinned ?: false
        collector.emit(pinned)
    }
}
