/*
 * Forwards each upstream value, cast to a nullable GroupInfo, as its all-muted flag, sending false
 * downstream when the value is null.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.group.GroupInfo
import kotlinx.coroutines.flow.FlowCollector

internal class AllMutedCollector<T>(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val muted = (value as GroupInfo?)?.isAllMuted ?: false
        collector.emit(muted)
    }
}
