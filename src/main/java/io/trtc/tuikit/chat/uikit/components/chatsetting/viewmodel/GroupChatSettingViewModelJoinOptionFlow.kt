/*
 * Derives a Flow<GroupJoinOption> from a Flow<GroupInfo?>, emitting one join option per upstream
 * value with repeats kept.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.group.GroupInfo
import io.trtc.tuikit.atomicxcore.api.group.GroupJoinOption
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GroupChatSettingViewModelJoinOptionFlow(private val upstream: Flow<GroupInfo?>): Flow<GroupJoinOption> {
    /**
     * Wraps the downstream collector and collects the upstream anew on every call, so each
     * collector sees the upstream from its own start.
     */
    override suspend fun collect(collector: FlowCollector<GroupJoinOption>) {
        upstream.collect(GroupChatSettingViewModelJoinOptionCollector(collector));
    }

}
