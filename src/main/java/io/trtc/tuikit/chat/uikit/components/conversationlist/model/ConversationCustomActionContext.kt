/*
 * Bundles the Android context with the conversation being acted on, as a value of the
 * EditorContext interface.
 */
package io.trtc.tuikit.chat.uikit.components.conversationlist.model

import android.content.Context
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationInfo
import io.trtc.tuikit.chat.uikit.components.common.uicustom.EditorContext

data class ConversationCustomActionContext(
    override val androidContext: Context,
    val conversation: ConversationInfo,
) : EditorContext
