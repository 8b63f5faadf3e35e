/*
 * Fills in the delete-friend alert dialog with a warning text, a red confirm button and a cancel
 * button, all read from the button's context. Confirming hands off to DeleteFriendConfirmHandler,
 * which performs the delete.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import io.trtc.tuikit.atomicx.widget.basicwidget.alertdialog.AtomicAlertDialog
import io.trtc.tuikit.atomicx.widget.basicwidget.alertdialog.cancelButton
import io.trtc.tuikit.atomicx.widget.basicwidget.alertdialog.confirmButton
import io.trtc.tuikit.chat.uikit.R

internal class DeleteFriendDialogConfig(
    private val view: C2CChatSettingView,
    private val button: SettingRowButton
) : (AtomicAlertDialog.DialogConfig) -> Unit {
    override fun invoke(config: AtomicAlertDialog.DialogConfig) {
        config.setContent(button.context.getString(R.string.chat_setting_delete_friend_tips))
        // The confirm handler gets the same view and button, so the delete goes through the view's
        // view model and errors go to a handler built from this button.
        config.confirmButton(
            text = button.context.getString(R.string.uikit_confirm),
            preset = AtomicAlertDialog.TextColorPreset.RED,
            onClick = DeleteFriendConfirmHandler(view, button)
        )
        config.cancelButton(button.context.getString(R.string.uikit_cancel))
    }
}
