package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import io.trtc.tuikit.atomicxcore.api.group.GroupMember

/**
 * Behaves the same as MemberListOpenInfoHandler: hands the member to the view.
 */
internal class MemberListOpenInfoAltHandler(private val view: GroupChatSettingView) : (GroupMember) -> Unit {
    override fun invoke(member: GroupMember) {
        view.openMemberInfo(member)
    }
}
