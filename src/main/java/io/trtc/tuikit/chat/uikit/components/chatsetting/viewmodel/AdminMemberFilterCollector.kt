/*
 * Narrows each emitted member list to the members whose role is ADMIN, then forwards the result
 * once per upstream emission, even when the result is empty.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.group.GroupMember
import io.trtc.tuikit.atomicxcore.api.group.GroupMemberRole
import kotlinx.coroutines.flow.FlowCollector

internal class AdminMemberFilterCollector(
    private val collector: FlowCollector<List<GroupMember>>
) : FlowCollector<List<GroupMember>> {
    override suspend fun emit(value: List<GroupMember>) {
        // Members keep their original order, and an empty input gives an empty list.
        val admins = value.filter { it.role == GroupMemberRole.ADMIN }
        collector.emit(admins)
    }
}
