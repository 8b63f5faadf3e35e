/*
 * Wraps a member-list flow so that collecting it yields only admins; each collect call collects
 * the upstream anew through a new filtering collector.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.group.GroupMember
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AdminMemberFlow(
    private val flow: Flow<List<GroupMember>>
) : Flow<List<GroupMember>> {
    override suspend fun collect(collector: FlowCollector<List<GroupMember>>) {
        flow.collect(AdminMemberFilterCollector(collector))
    }
}
