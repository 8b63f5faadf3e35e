/*
 * Each time a true value arrives, calls the view model's loadMembersInternal with the ALL filter
 * role; false values do nothing.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.group.GroupMemberFilterRole
import kotlinx.coroutines.flow.FlowCollector

internal class MemberLoadCollector(
    private val viewModel: GroupChatSettingViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            viewModel.loadMembersInternal(GroupMemberFilterRole.ALL)
        }
    }
}
