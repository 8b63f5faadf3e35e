package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import android.view.View

import io.trtc.tuikit.chat.uikit.components.chatsetting.model.C2CChatSettingItemContext

/**
 * 语音通话按钮提供者。
 * 返回传入的默认 SettingRowButton。
 */
internal fun voiceCallButtonProvider(
    button: SettingRowButton
): ((C2CChatSettingItemContext) -> View) = { button }
