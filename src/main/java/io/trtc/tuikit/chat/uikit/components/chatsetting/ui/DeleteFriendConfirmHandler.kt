/*
 * Runs when the delete-friend confirm button is clicked and asks the view's current view model to
 * delete the friend.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import android.app.Dialog
import io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel.C2CChatSettingViewModel

internal class DeleteFriendConfirmHandler(
    private val view: C2CChatSettingView,
    private val button: SettingRowButton
) : (Dialog) -> Unit {
    override fun invoke(dialog: Dialog) {
        // With no view model bound, the click does nothing; the dialog argument is unused.
        val model: C2CChatSettingViewModel? = view.viewModel
        model?.deleteFriend(
            contactDeletedHandler(view),
            deleteFriendErrorHandler(button)
        )
    }
}
