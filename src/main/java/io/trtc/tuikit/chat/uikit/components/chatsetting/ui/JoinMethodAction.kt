/*
 * Adapts the view's join-method action sheet into a callback that receives the view model to act
 * on.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel.GroupChatSettingViewModel

internal fun GroupChatSettingView.joinMethodAction(): (GroupChatSettingViewModel) -> Unit {
    return { vm -> showJoinMethodActionSheet(vm) }
}
