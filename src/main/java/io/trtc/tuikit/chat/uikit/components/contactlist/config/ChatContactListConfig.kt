package io.trtc.tuikit.chat.uikit.components.contactlist.config

import io.trtc.tuikit.chat.uikit.components.common.uicustom.CustomEditor
import io.trtc.tuikit.chat.uikit.components.common.uicustom.Customizer
import io.trtc.tuikit.chat.uikit.components.contactlist.model.ContactCustomItem
import io.trtc.tuikit.chat.uikit.components.contactlist.model.ContactCustomItemContext

/**
 * Which sections the contact list shows, and the custom rows it adds.
 */
class ChatContactListConfig @JvmOverloads constructor(
    val isShowFriendApplications: Boolean = true,
    val isShowGroupList: Boolean = true,
    val isShowBlacklist: Boolean = true,
    val isShowCustomItems: Boolean = true,
    val isShowOnlineStatus: Boolean = false,
) {
    var itemCustomizer: Customizer<ContactCustomItemContext, ContactCustomItem>? = null
        private set

    /** The block edits the custom rows, which start empty. */
    fun customizeItems(block: (CustomEditor<ContactCustomItemContext, ContactCustomItem>) -> Unit): ChatContactListConfig {
        itemCustomizer = Customizer { block(it) }
        return this
    }
}
