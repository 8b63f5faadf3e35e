/*
 * Adapts the view's invite-method action sheet into a callback that receives the view model to act
 * on.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel.GroupChatSettingViewModel

internal fun GroupChatSettingView.inviteMethodAction(): (GroupChatSettingViewModel) -> Unit {
    return { vm -> showInviteMethodActionSheet(vm) }
}
