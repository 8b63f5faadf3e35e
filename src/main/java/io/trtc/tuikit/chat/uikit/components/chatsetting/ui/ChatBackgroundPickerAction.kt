/*
 * Adapts the view's chat background picker into a callback that receives the view model to act on.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel.GroupChatSettingViewModel

internal fun GroupChatSettingView.chatBackgroundPickerAction(): (GroupChatSettingViewModel) -> Unit {
    return { vm -> showChatBackgroundPicker(vm) }
}
