/*
 * Removes one group member when invoked. The member is wrapped in a single-item list because
 * deleteMember takes a list.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import io.trtc.tuikit.atomicxcore.api.group.GroupMember
import io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel.GroupChatSettingViewModel

internal class MemberListDeleteHandler(private val viewModel: GroupChatSettingViewModel) : (GroupMember) -> Unit {
    override fun invoke(member: GroupMember) {
        viewModel.deleteMember(listOf(member))
    }
}
