package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import io.trtc.tuikit.atomicxcore.api.group.GroupJoinOption
import io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel.GroupChatSettingViewModel
import io.trtc.tuikit.chat.uikit.components.widgets.ActionItem

/**
 * Handles join method selection from ActionSheet.
 * Updates the join approval setting via ViewModel.
 */
internal class JoinMethodSelectionHandler(private val viewModel: GroupChatSettingViewModel) : (ActionItem) -> Unit {
    override fun invoke(item: ActionItem) {
        // Items carrying any value other than a GroupJoinOption, or none, return early without
        // touching the join setting.
        val joinOption = item.value as? GroupJoinOption ?: return
        viewModel.setJoinGroupApproveType(joinOption)
    }
}
