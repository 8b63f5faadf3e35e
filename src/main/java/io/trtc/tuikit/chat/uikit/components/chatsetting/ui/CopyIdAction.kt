/*
 * Exposes copying the group ID as a no-argument callback bound to this view.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

internal fun GroupChatSettingView.copyIdAction(): () -> Unit {
    return { copyGroupID() }
}
