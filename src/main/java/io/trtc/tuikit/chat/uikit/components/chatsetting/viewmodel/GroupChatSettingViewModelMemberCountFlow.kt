/*
 * Derives a Flow<Int> of member counts from a Flow<GroupInfo?>, emitting one count per upstream
 * value with repeats kept.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.group.GroupInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GroupChatSettingViewModelMemberCountFlow(private val upstream: Flow<GroupInfo?>): Flow<Int> {
    /**
     * Each call collects the upstream anew through a fresh adapter.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(GroupChatSettingViewModelMemberCountCollector(collector));
    }

}
