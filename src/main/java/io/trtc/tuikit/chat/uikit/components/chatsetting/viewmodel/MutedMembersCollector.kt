/*
 * Filters each upstream member list down to the members whose isMuted is set and emits that list,
 * which is empty when none are muted.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.group.GroupMember
import kotlinx.coroutines.flow.FlowCollector

internal class MutedMembersCollector<T>(
    private val collector: FlowCollector<List<GroupMember>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val muted = (value as List<GroupMember>).filter { it.isMuted }
        collector.emit(muted)
    }
}
