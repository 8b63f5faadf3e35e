package io.trtc.tuikit.chat.uikit.components.contactlist.ui

import android.content.Context
import io.trtc.tuikit.atomicx.widget.basicwidget.alertdialog.AtomicAlertDialog
import io.trtc.tuikit.atomicx.widget.basicwidget.alertdialog.cancelButton
import io.trtc.tuikit.atomicx.widget.basicwidget.alertdialog.confirmButton
import io.trtc.tuikit.atomicx.widget.basicwidget.toast.AtomicToast
import io.trtc.tuikit.atomicxcore.api.contact.ContactInfo
import io.trtc.tuikit.atomicxcore.api.contact.ContactStore
import io.trtc.tuikit.chat.uikit.R
import io.trtc.tuikit.chat.uikit.components.contactlist.utils.UnblockedContactState

object ContactFlowLauncher {
    /**
     * A contact that is still a friend only gets a toast; otherwise the user is offered to send a
     * new friend request.
     */
    @JvmStatic
    fun showUnblockResult(context: Context, contact: ContactInfo, store: ContactStore, state: UnblockedContactState) {
        if (state == UnblockedContactState.STILL_FRIEND) {
            AtomicToast.show(context, context.getString(R.string.contact_list_blacklist_unblocked))
            return
        }
        AtomicAlertDialog(context).init {
            setContent(context.getString(R.string.contact_list_blacklist_unblocked_add_friend))
            confirmButton(context.getString(R.string.uikit_confirm)) {
                store.addFriend(contact.userID, null, null, null)
            }
            cancelButton(context.getString(R.string.uikit_cancel))
        }.show()
    }
}
