/*
 * Mirrors the view model's pinned flag onto the pin switch row, and suspends for as long as
 * collection continues.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel.C2CChatSettingViewModel

import kotlinx.coroutines.flow.collectLatest

internal suspend fun C2CChatSettingView.bindPinned(vm: C2CChatSettingViewModel) {
    vm.isPinned.collectLatest { isPinned ->
        pinRow.setChecked(isPinned)
    }
}
