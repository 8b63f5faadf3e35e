/*
 * Exposes only the muted members of each upstream GroupMember list: every collect starts one
 * upstream collection through a new MutedMembersCollector, with one output list per input list.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.group.GroupMember
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MutedMembersFlow(
    private val upstream: Flow<List<GroupMember>>,
) : Flow<List<GroupMember>> {
    override suspend fun collect(collector: FlowCollector<List<GroupMember>>) {
        upstream.collect(MutedMembersCollector(collector))
    }
}
