package io.trtc.tuikit.chat.uikit.components.messagelist.model

import android.content.Context
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.chat.uikit.components.common.uicustom.CustomItem
import io.trtc.tuikit.chat.uikit.components.common.uicustom.EditorContext

/** One entry of a message's long-press menu. */
data class MessageCustomAction(
    val id: String,
    val title: String,
    val icon: Int,
    val onClick: (MessageInfo) -> Unit,
    val isDestructive: Boolean = false,
) : CustomItem {
    override val ID: String get() = id
}

/** What a menu customizer sees: the context and the pressed message. */
data class MessageCustomActionContext(
    override val androidContext: Context,
    val message: MessageInfo,
) : EditorContext
