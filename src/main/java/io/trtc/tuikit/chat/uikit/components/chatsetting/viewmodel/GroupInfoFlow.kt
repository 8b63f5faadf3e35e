/*
 * Turns a flow of group lists into a flow of the one group matching the view model's groupID, with
 * null for each list that lacks it; each collect call goes through a new filtering collector.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.group.GroupInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class GroupInfoFlow(
    private val flow: Flow<List<GroupInfo>>,
    private val viewModel: GroupChatSettingViewModel
) : Flow<GroupInfo?> {
    override suspend fun collect(collector: FlowCollector<GroupInfo?>) {
        flow.collect(GroupInfoFilterCollector(collector, viewModel))
    }
}
