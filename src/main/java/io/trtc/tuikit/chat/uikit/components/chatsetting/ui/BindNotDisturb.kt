/*
 * Mirrors the view model's do-not-disturb flag onto the switch row, and suspends for as long as
 * collection continues.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel.C2CChatSettingViewModel

import kotlinx.coroutines.flow.collectLatest

internal suspend fun C2CChatSettingView.bindNotDisturb(vm: C2CChatSettingViewModel) {
    vm.isNotDisturb.collectLatest { enabled ->
        doNotDisturbRow.setChecked(enabled)
    }
}
