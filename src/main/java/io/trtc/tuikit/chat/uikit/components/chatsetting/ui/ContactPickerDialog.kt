package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import android.content.Context
import io.trtc.tuikit.atomicxcore.api.contact.ContactInfo
import io.trtc.tuikit.chat.uikit.components.common.getDisplayName
import io.trtc.tuikit.chat.uikit.components.userpicker.model.UserPickerData
import io.trtc.tuikit.chat.uikit.components.userpicker.ui.UserPickerDialog

/**
 * Contact picker dialog for multi-select contacts
 * Given a list of contacts, let user select one or pick from them
 * 
 * This is a wrapper around the generic UserPickerDialog component,
 * specifically for selecting ContactInfo items
 */
class ContactPickerDialog(
    context: Context,
    title: String,
    contacts: List<ContactInfo>,
    maxSelection: Int = 100,
    preSelectedUserIds: List<String> = emptyList(),
    allowEmptyConfirm: Boolean = false,
    onConfirm: (selectedContacts: List<ContactInfo>) -> Unit
) {
    
    /**
     * Typed with ContactInfo so the caller's onConfirm, which takes a List<ContactInfo>, can be
     * passed straight through without converting the selection back.
     */
    private val delegate: UserPickerDialog<ContactInfo>
    
    /**
     * The contacts are mapped once, at construction, into a new list in the same order, so later
     * changes to the source list do not show up in this dialog.
     */
    init {
        // Convert ContactInfo to UserPickerData for generic dialog
        val userPickerDataList = contacts.map { contact ->
            UserPickerData(
                userID = contact.userID,
                displayName = contact.getDisplayName(),
                avatarURL = contact.avatarURL,
                originalItem = contact
            )
        }
        
        // Create generic user picker dialog
        delegate = UserPickerDialog(
            context = context,
            title = title,
            candidates = userPickerDataList,
            maxSelection = maxSelection,
            preSelectedIDs = preSelectedUserIds,
            allowEmptyConfirm = allowEmptyConfirm,
            onConfirm = onConfirm
        )
    }
    
    fun show() {
        delegate.show()
    }
    
    fun dismiss() {
        delegate.dismiss()
    }
}
