package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import android.view.View

import io.trtc.tuikit.chat.uikit.components.chatsetting.model.C2CChatSettingItemContext

/**
 * 发送消息按钮提供者。
 * 返回传入的默认 SettingRowButton。
 */
internal fun sendMessageButtonProvider(
    button: SettingRowButton
): ((C2CChatSettingItemContext) -> View) = { button }
