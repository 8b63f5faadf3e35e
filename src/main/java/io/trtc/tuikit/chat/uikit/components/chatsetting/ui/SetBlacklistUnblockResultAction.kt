/*
 * Shows the outcome of unblocking one contact by passing the contact, the shared contact store and
 * the result state to ContactFlowLauncher. It does nothing once the view has been bound to a
 * different view model.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import io.trtc.tuikit.atomicxcore.api.contact.ContactInfo
import io.trtc.tuikit.atomicxcore.api.contact.ContactStore
import io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel.C2CChatSettingViewModel
import io.trtc.tuikit.chat.uikit.components.contactlist.ui.ContactFlowLauncher
import io.trtc.tuikit.chat.uikit.components.contactlist.utils.UnblockedContactState

internal class SetBlacklistUnblockResultAction(
    private val view: C2CChatSettingView,
    private val model: C2CChatSettingViewModel,
    private val contact: ContactInfo,
    private val result: UnblockedContactState
) {
    operator fun invoke() {
        // Ignore results that arrive after the view was bound to another view model.
        if (view.viewModel === model) {
            // The shared ContactStore instance is passed, not one taken from the view model.
            ContactFlowLauncher.showUnblockResult(view.context, contact, ContactStore.shared, result)
        }
    }
}
