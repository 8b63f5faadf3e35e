/*
 * Sits between a source flow and a downstream collector, dropping every non-map value.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.ui

import kotlinx.coroutines.flow.FlowCollector

// Passes on only events that are maps
class MapRuntimeEventFilterCollector<T>(
    private val collector: FlowCollector<Any>,
) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        // The cast re-types any map without checking its keys or values.
        if (value is Map<*, *>) collector.emit(value as Map<String, Any?>)
    }
}
