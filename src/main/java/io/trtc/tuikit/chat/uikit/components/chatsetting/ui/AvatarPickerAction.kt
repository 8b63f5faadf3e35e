/*
 * Exposes the view's group avatar picker as a no-argument callback.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

internal fun GroupChatSettingView.avatarPickerAction(): () -> Unit {
    return { showGroupAvatarPicker() }
}
