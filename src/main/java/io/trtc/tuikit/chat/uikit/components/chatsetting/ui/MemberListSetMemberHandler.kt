/*
 * Returns a member to the ordinary role by passing the member's userID and GroupMemberRole.MEMBER
 * to setMemberRole, the same way the admin handler promotes one.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import io.trtc.tuikit.atomicxcore.api.group.GroupMember
import io.trtc.tuikit.atomicxcore.api.group.GroupMemberRole
import io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel.GroupChatSettingViewModel

internal class MemberListSetMemberHandler(private val viewModel: GroupChatSettingViewModel) : (GroupMember) -> Unit {
    override fun invoke(member: GroupMember) {
        viewModel.setMemberRole(member.userID, GroupMemberRole.MEMBER)
    }
}
