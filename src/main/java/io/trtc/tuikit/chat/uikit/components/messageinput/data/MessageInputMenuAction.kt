package io.trtc.tuikit.chat.uikit.components.messageinput.data

import android.content.Context
import io.trtc.tuikit.chat.uikit.components.common.uicustom.CustomItem
import io.trtc.tuikit.chat.uikit.components.common.uicustom.EditorContext

/**
 * One item of the input's more panel; [action] runs when it is tapped.
 */
data class MessageInputMenuAction(
    override val ID: String,
    val title: String,
    val iconResID: Int,
    val dangerous: Boolean = false,
    val action: () -> Unit,
    val showRedDot: Boolean = false,
) : CustomItem

/**
 * Where the more panel's actions are shown: the view's context and the conversation.
 */
data class MessageInputMenuActionContext(
    val context: Context,
    val conversationID: String,
) : EditorContext {
    override val androidContext: Context get() = context
}
