/*
 * On each collection, collects the upstream event flow through a FilteredMessageEventCollector, so
 * every collector gets the same typing-notice and repair filtering.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import io.trtc.tuikit.atomicxcore.api.message.MessageEvent

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FilteredMessageEventFlow(
    private val upstream: Flow<MessageEvent>,
    private val viewModel: MessageListViewModel
) : Flow<MessageEvent> {
    override suspend fun collect(collector: FlowCollector<MessageEvent>) {
        upstream.collect(FilteredMessageEventCollector(collector, viewModel))
    }
}
