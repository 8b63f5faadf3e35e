/*
 * Wraps a nullable ConversationInfo flow as a Boolean pinned-state flow, and collecting it
 * collects the upstream once through a fresh PinnedCollector, one output per input.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.conversation.ConversationInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PinnedFlow(
    private val upstream: Flow<ConversationInfo?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(PinnedCollector(collector))
    }
}
