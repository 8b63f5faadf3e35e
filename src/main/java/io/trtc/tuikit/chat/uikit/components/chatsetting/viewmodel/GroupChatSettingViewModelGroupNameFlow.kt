/*
 * Derives a Flow<String> of group names from a Flow<GroupInfo?>, emitting one name per upstream
 * value and passing repeats through unchanged.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.group.GroupInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GroupChatSettingViewModelGroupNameFlow(private val upstream: Flow<GroupInfo?>): Flow<String> {
    /**
     * Each call collects the upstream anew through a fresh adapter, so nothing is cached between
     * collectors.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(GroupChatSettingViewModelGroupNameCollector(collector));
    }

}
