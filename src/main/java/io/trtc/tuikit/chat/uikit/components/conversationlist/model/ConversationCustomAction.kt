/*
 * Describes one conversation action as a custom item: its ID, a literal or resource title, a
 * danger flag, and a callback run on the chosen conversation.
 */
package io.trtc.tuikit.chat.uikit.components.conversationlist.model

import io.trtc.tuikit.atomicxcore.api.conversation.ConversationInfo
import io.trtc.tuikit.chat.uikit.components.common.uicustom.CustomItem

data class ConversationCustomAction(
    override val ID: String,
    val titleResID: Int = 0,
    val title: String = "",
    val dangerous: Boolean = false,
    val action: (ConversationInfo) -> Unit = {},
) : CustomItem
