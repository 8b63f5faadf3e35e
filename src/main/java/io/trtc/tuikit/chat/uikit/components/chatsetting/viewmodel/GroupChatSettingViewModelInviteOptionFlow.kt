/*
 * Derives a Flow<GroupInviteOption> from a Flow<GroupInfo?>, emitting one invite option per
 * upstream value with repeats kept.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.group.GroupInfo
import io.trtc.tuikit.atomicxcore.api.group.GroupInviteOption
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GroupChatSettingViewModelInviteOptionFlow(private val upstream: Flow<GroupInfo?>): Flow<GroupInviteOption> {
    /**
     * Wraps the downstream collector and collects the upstream anew on every call, so each
     * collector sees the upstream from its own start.
     */
    override suspend fun collect(collector: FlowCollector<GroupInviteOption>) {
        upstream.collect(GroupChatSettingViewModelInviteOptionCollector(collector));
    }

}
