/*
 * Adapts the view's group management screen into a callback that receives the view model to use.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel.GroupChatSettingViewModel

internal fun GroupChatSettingView.groupManagementAction(): (GroupChatSettingViewModel) -> Unit {
    return { vm -> showGroupManagement(vm) }
}
