/*
 * Tells the user that a blacklist refresh failed, showing a toast only if the view still holds the
 * same view model instance, compared by reference identity.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import io.trtc.tuikit.atomicx.widget.basicwidget.toast.AtomicToast
import io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel.C2CChatSettingViewModel
import io.trtc.tuikit.chat.uikit.R

internal class SetBlacklistRefreshFailedToast(
    private val view: C2CChatSettingView,
    private val model: C2CChatSettingViewModel
) {
    operator fun invoke() {
        // Ignore results that arrive after the view was bound to another view model.
        if (view.viewModel === model) {
            // No style argument is passed here, unlike the ERROR style used for the block failure
            // toast.
            AtomicToast.show(
                view.context,
                view.context.getString(R.string.contact_list_blacklist_block_refresh_failed)
            )
        }
    }
}
