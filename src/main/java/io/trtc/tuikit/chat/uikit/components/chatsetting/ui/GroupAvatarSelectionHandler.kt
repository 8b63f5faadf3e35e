/*
 * Sets the group avatar from a picked URL through the view model; the position argument is
 * ignored.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel.GroupChatSettingViewModel

internal class GroupAvatarSelectionHandler(private val viewModel: GroupChatSettingViewModel) : (Int, String) -> Unit {
    override fun invoke(position: Int, url: String) {
        viewModel.setGroupAvatar(url)
    }
}
