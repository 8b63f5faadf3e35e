package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import io.trtc.tuikit.atomicxcore.api.group.GroupInviteOption
import io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel.GroupChatSettingViewModel
import io.trtc.tuikit.chat.uikit.components.widgets.ActionItem

/**
 * Handles invite method selection from ActionSheet.
 * Updates the invite approval setting via ViewModel.
 */
internal class InviteMethodSelectionHandler(private val viewModel: GroupChatSettingViewModel) : (ActionItem) -> Unit {
    override fun invoke(item: ActionItem) {
        // An item whose value is not a GroupInviteOption, including null, returns here and leaves
        // the invite setting unchanged.
        val inviteOption = item.value as? GroupInviteOption ?: return
        viewModel.setInviteGroupApproveType(inviteOption)
    }
}
