/*
 * Shows an error toast when changing the blacklist state fails, but only while the view is still
 * bound to the view model that made the request.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import io.trtc.tuikit.atomicx.widget.basicwidget.toast.AtomicToast
import io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel.C2CChatSettingViewModel
import io.trtc.tuikit.chat.uikit.R

internal class SetBlacklistFailureToast(
    private val view: C2CChatSettingView,
    private val model: C2CChatSettingViewModel,
    private val enabled: Boolean,
    private val desc: String
) {
    operator fun invoke() {
        // Ignore results that arrive after the view was bound to another view model.
        if (view.viewModel === model) {
            // The enabled flag picks the fallback text: true means a block attempt failed, and
            // false means an unblock attempt failed.
            val fallbackMessage = if (enabled) {
                R.string.contact_list_blacklist_block_failed
            } else {
                R.string.contact_list_blacklist_unblock_failed
            }
            // A non-blank desc is shown as given; an empty or blank desc falls back to the chosen
            // string resource.
            AtomicToast.show(
                view.context,
                desc.ifBlank { view.context.getString(fallbackMessage) },
                AtomicToast.Style.ERROR
            )
        }
    }
}
