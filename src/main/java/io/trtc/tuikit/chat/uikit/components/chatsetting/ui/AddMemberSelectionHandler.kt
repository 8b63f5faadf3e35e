package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import io.trtc.tuikit.atomicxcore.api.contact.ContactInfo
import io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel.GroupChatSettingViewModel

/**
 * Handles the selected contacts when adding new members.
 * Extracts userIDs and delegates to GroupChatSettingViewModel.
 */
internal class AddMemberSelectionHandler(private val viewModel: GroupChatSettingViewModel) : (List<ContactInfo>) -> Unit {
    /**
     * Only userIDs are passed on; an empty selection still reaches addMember as an empty list, and
     * duplicates are kept.
     */
    override fun invoke(selectedContacts: List<ContactInfo>) {
        val userIDs = selectedContacts.map { it.userID }
        viewModel.addMember(userIDs)
    }
}
