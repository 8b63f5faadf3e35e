package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

/**
 * 黑名单切换回调。
 * SettingRowToggle 开关切换时，委托 View 的 setBlacklist() 执行。
 */
internal fun blacklistSetter(view: C2CChatSettingView): ((Boolean) -> Unit) = { newValue ->
    view.setBlacklist(newValue)
}
