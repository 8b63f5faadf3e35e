/*
 * Turns a nullable ConversationInfo flow into a Boolean flow of the muted state that comes from
 * receive options, using a new ReceiveOptionMutedCollector for each collect.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.conversation.ConversationInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ReceiveOptionMutedFlow(
    private val upstream: Flow<ConversationInfo?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ReceiveOptionMutedCollector(collector))
    }
}
