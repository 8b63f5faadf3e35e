/*
 * From each emitted group list, picks the entry whose groupID equals the view model's groupID and
 * forwards it, or null when no entry matches.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.group.GroupInfo
import kotlinx.coroutines.flow.FlowCollector

internal class GroupInfoFilterCollector(
    private val collector: FlowCollector<GroupInfo?>,
    private val viewModel: GroupChatSettingViewModel
) : FlowCollector<List<GroupInfo>> {
    override suspend fun emit(value: List<GroupInfo>) {
        // With duplicate IDs only the first match counts, and an empty list forwards null.
        val match = value.firstOrNull { it.groupID == viewModel.groupID }
        collector.emit(match)
    }
}
