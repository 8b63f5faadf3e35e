/*
 * Wraps a nullable GroupInfo flow as a Boolean flow, and each collect runs the upstream once
 * through a fresh AllMutedCollector.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.group.GroupInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AllMutedFlow(
    private val upstream: Flow<GroupInfo?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(AllMutedCollector(collector))
    }
}
