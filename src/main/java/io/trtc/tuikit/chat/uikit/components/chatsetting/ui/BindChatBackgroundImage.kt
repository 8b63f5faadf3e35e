package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel.C2CChatSettingViewModel
import kotlinx.coroutines.flow.collectLatest

/**
 * 聊天背景图 URI 绑定。
 * 收集 VM 的 chatBackgroundImageUri，交由 chatBackgroundImageHandler 处理。
 */
internal suspend fun C2CChatSettingView.bindChatBackgroundImage(vm: C2CChatSettingViewModel) {
    // Suspends while collecting; each new URI cancels the handler call still running for the
    // previous one.
    vm.chatBackgroundImageUri.collectLatest(chatBackgroundImageHandler(this))
}
