package io.trtc.tuikit.chat.uikit.components.contactlist.model

import android.content.Context
import io.trtc.tuikit.chat.uikit.components.common.uicustom.CustomItem
import io.trtc.tuikit.chat.uikit.components.common.uicustom.EditorContext
import kotlinx.coroutines.flow.StateFlow

/**
 * A row of the contact list above the friends. A non-empty title wins over titleResID; a badge
 * above 0 shows as a count.
 */
data class ContactCustomItem(
    override val ID: String,
    val title: String,
    val titleResID: Int,
    val iconResID: Int,
    val badge: StateFlow<Int>,
    val action: () -> Unit,
) : CustomItem

/** Where contact-list rows are customised. */
data class ContactCustomItemContext(override val androidContext: Context) : EditorContext
