/*
 * Routes a picked background URL to the view model: a null or blank value clears the chat
 * background, and any other value sets it.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel.C2CChatSettingViewModel

internal class ChatBackgroundPickerCallback(
    private val viewModel: C2CChatSettingViewModel
) : (String?) -> Unit {
    override fun invoke(url: String?) {
        if (url.isNullOrBlank()) {
            viewModel.clearChatBackground()
        } else {
            viewModel.setChatBackground(url)
        }
    }
}
