/*
 * Wraps UserPickerDialog so callers can pick from GroupMember values. Each member becomes a
 * UserPickerData, and show and dismiss pass straight to the wrapped dialog.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import android.content.Context
import io.trtc.tuikit.atomicxcore.api.group.GroupMember
import io.trtc.tuikit.chat.uikit.components.common.getDisplayName
import io.trtc.tuikit.chat.uikit.components.userpicker.model.UserPickerData
import io.trtc.tuikit.chat.uikit.components.userpicker.ui.UserPickerDialog

@Suppress("unused")
class GroupMemberPickerDialog(
    context: Context,
    title: String,
    candidates: List<GroupMember>,
    preSelectedMemberIDs: List<String> = emptyList(),
    maxSelection: Int = Int.MAX_VALUE,
    onConfirm: (List<GroupMember>) -> Unit,
) {
    /**
     * The dialog is built once at construction, in picker mode. originalItem keeps each
     * GroupMember beside its picker data, and onConfirm is passed through unchanged. maxSelection
     * defaults to Int.MAX_VALUE, so there is no practical limit.
     */
    private val delegate = UserPickerDialog(
        context = context,
        title = title,
        candidates = candidates.map { member ->
            UserPickerData(
                userID = member.userID,
                displayName = member.getDisplayName(),
                avatarURL = member.avatarURL,
                originalItem = member,
            )
        },
        maxSelection = maxSelection,
        preSelectedIDs = preSelectedMemberIDs,
        isPickerMode = true,
        onConfirm = onConfirm,
    )

    fun show() {
        delegate.show()
    }

    fun dismiss() {
        delegate.dismiss()
    }
}
