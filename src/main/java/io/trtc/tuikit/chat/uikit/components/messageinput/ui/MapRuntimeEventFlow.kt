/*
 * A cold flow over a source event stream that yields only map events. Each collect wraps the
 * collector in the map filter.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MapRuntimeEventFlow(
    private val source: Flow<Any>,
) : Flow<Any> {
    override suspend fun collect(collector: FlowCollector<Any>) {
        source.collect(MapRuntimeEventFilterCollector(collector))
    }
}
