package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import io.trtc.tuikit.atomicx.widget.basicwidget.alertdialog.AtomicAlertDialog
import io.trtc.tuikit.atomicx.widget.basicwidget.alertdialog.cancelButton
import io.trtc.tuikit.atomicx.widget.basicwidget.alertdialog.confirmButton
import io.trtc.tuikit.chat.uikit.R

/**
 * 清空聊天记录确认对话框配置回调。
 * 二次确认弹窗内容：提示文案 + "确认"按钮（调用 clearChatHistory）+ "取消"按钮。
 */
internal fun clearHistoryDialogConfigurer(
    button: SettingRowButton,
    view: C2CChatSettingView
): ((AtomicAlertDialog.DialogConfig) -> Unit) = { config ->
    config.setContent(
        button.context.getString(R.string.chat_setting_clear_contact_history_messages_tips)
    )
    config.confirmButton(
        button.context.getString(R.string.uikit_confirm),
    ) { _ ->
        view.viewModel?.clearChatHistory()
    }
    config.cancelButton(button.context.getString(R.string.uikit_cancel))
}
