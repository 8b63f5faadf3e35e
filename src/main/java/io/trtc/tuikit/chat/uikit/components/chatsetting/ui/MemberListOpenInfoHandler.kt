/*
 * Hands a group member to the setting view's openMemberInfo. No view model is involved.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import io.trtc.tuikit.atomicxcore.api.group.GroupMember

internal class MemberListOpenInfoHandler(private val view: GroupChatSettingView) : (GroupMember) -> Unit {
    override fun invoke(member: GroupMember) {
        view.openMemberInfo(member)
    }
}
