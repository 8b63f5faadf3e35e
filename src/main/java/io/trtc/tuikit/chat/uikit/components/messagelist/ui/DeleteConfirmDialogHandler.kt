/*
 * Adapts a no-argument confirm action to a dialog callback. The dialog passed in is ignored and
 * only onConfirm runs.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui

import android.app.Dialog

/**
 * MessageListView 行为：DeleteConfirmDialogHandler。供本包内MessageListView子组件使用。
 */
internal class DeleteConfirmDialogHandler(
    private val onConfirm: () -> Unit,
) : (Dialog) -> Unit {
    /**
     * 处理:onConfirm。
     */
    override fun invoke(
        value: Dialog,
    ) {
        onConfirm()
    }
}
