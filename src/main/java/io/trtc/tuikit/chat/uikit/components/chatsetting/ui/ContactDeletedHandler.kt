package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

/**
 * 删除好友成功回调。
 * 调用 View 的 onContactDeleted 回调（若已设置）。
 */
internal fun contactDeletedHandler(view: C2CChatSettingView): (() -> Unit) = {
    view.onContactDeleted?.invoke()
}
