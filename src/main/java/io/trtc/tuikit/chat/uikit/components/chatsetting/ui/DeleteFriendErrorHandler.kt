package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import io.trtc.tuikit.atomicx.widget.basicwidget.toast.AtomicToast

/**
 * 删除好友失败回调。
 * 接收删除好友操作的错误码和错误描述，使用 Toast 向用户展示失败原因。
 */
internal fun deleteFriendErrorHandler(button: SettingRowButton): ((Int, String) -> Unit) = { _, desc ->
    AtomicToast.show(button.context, desc, AtomicToast.Style.ERROR)
}
