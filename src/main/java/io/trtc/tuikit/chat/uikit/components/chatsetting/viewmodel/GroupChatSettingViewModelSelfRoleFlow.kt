/*
 * Derives a Flow<GroupMemberRole> from a Flow<GroupInfo?>, emitting the current user's role once
 * per upstream value with repeats kept.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.group.GroupInfo
import io.trtc.tuikit.atomicxcore.api.group.GroupMemberRole
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GroupChatSettingViewModelSelfRoleFlow(private val upstream: Flow<GroupInfo?>): Flow<GroupMemberRole> {
    /**
     * Wraps the downstream collector and collects the upstream anew on every call, so no value is
     * shared between collectors.
     */
    override suspend fun collect(collector: FlowCollector<GroupMemberRole>) {
        upstream.collect(GroupChatSettingViewModelSelfRoleCollector(collector));
    }

}
