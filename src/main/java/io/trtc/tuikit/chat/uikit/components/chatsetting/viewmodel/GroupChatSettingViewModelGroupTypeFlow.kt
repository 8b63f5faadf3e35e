/*
 * Derives a Flow<GroupType> from a Flow<GroupInfo?>, emitting one group type per upstream value
 * with repeats kept.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.group.GroupInfo
import io.trtc.tuikit.atomicxcore.api.group.GroupType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GroupChatSettingViewModelGroupTypeFlow(private val upstream: Flow<GroupInfo?>): Flow<GroupType> {
    /**
     * Wraps the downstream collector and collects the upstream anew on every call, so no value is
     * shared between collectors.
     */
    override suspend fun collect(collector: FlowCollector<GroupType>) {
        upstream.collect(GroupChatSettingViewModelGroupTypeCollector(collector));
    }

}
