/*
 * Shows a picker of the members the current user may remove, then deletes the members the user
 * confirms. Candidates are the view model's member list, filtered by the user's own role through
 * GroupMemberActionPolicy.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import io.trtc.tuikit.atomicxcore.api.group.GroupMember
import io.trtc.tuikit.chat.uikit.R
import io.trtc.tuikit.chat.uikit.components.chatsetting.permission.GroupMemberActionPolicy
import io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel.GroupChatSettingViewModel

/**
 * Handler for showing removable member picker dialog.
 */
internal class RemoveMemberDialogHandler(
    private val view: GroupChatSettingView,
    private val viewModel: GroupChatSettingViewModel,
) : () -> Unit {
    override fun invoke() {
        // When the view is detached, nothing is read and no dialog is built.
        if (!view.isAttachedToWindow) return
        val selfRole = viewModel.selfRole.value
        val members = GroupMemberActionPolicy.filterRemovableMembers(
            selfRole,
            viewModel.memberList.value,
            GroupMember::role
        )
        val memberPickerDialog = GroupMemberPickerDialog(
            context = view.context,
            title = view.context.getString(R.string.chat_setting_delete_member),
            candidates = members,
            onConfirm = { selectedMembers ->
                if (selectedMembers.isNotEmpty()) {
                    viewModel.deleteMember(selectedMembers)
                }
            }
        )
        memberPickerDialog.show()
        // The shown dialog is stored on the view so the view can reach it later.
        view.removeMemberDialog = memberPickerDialog
    }
}
