/*
 * Wraps opening a member's info as a callback taking the GroupMember to show.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import io.trtc.tuikit.atomicxcore.api.group.GroupMember

internal fun GroupChatSettingView.memberInfoAction(): (GroupMember) -> Unit {
    return { groupMember -> openMemberInfo(groupMember) }
}
