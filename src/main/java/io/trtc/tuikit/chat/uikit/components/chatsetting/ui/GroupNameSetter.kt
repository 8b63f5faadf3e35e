/*
 * Turns the view model's setGroupName into a plain string callback with this view model bound as
 * receiver.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel.GroupChatSettingViewModel

internal fun GroupChatSettingViewModel.groupNameSetter(): (String) -> Unit {
    return { name -> setGroupName(name) }
}
