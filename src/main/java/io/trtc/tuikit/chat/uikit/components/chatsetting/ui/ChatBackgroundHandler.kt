package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel.GroupChatSettingViewModel

/**
 * Handles chat background selection events.
 * A non-blank URL sets the background; a null or blank one clears it.
 */
internal class ChatBackgroundHandler(private val viewModel: GroupChatSettingViewModel) : (String?) -> Unit {
    override fun invoke(url: String?) {
        // Whitespace-only strings count as no URL, so they clear the background instead of being
        // stored.
        if (!url.isNullOrBlank()) {
            viewModel.setChatBackground(url)
        } else {
            viewModel.clearChatBackground()
        }
    }
}
