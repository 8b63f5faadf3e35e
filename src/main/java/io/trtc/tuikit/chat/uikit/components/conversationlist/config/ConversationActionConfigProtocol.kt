package io.trtc.tuikit.chat.uikit.components.conversationlist.config

import io.trtc.tuikit.chat.uikit.components.common.uicustom.Customizer
import io.trtc.tuikit.chat.uikit.components.conversationlist.model.ConversationCustomAction
import io.trtc.tuikit.chat.uikit.components.conversationlist.model.ConversationCustomActionContext

/**
 * Which long-press actions a conversation offers, and an optional customizer of the final list.
 */
interface ConversationActionConfigProtocol {
    val isSupportMarkUnread: Boolean
    val isSupportMute: Boolean
    val isSupportPin: Boolean
    val isSupportClearHistory: Boolean
    val isSupportDelete: Boolean
    val actionCustomizer: Customizer<ConversationCustomActionContext, ConversationCustomAction>?
}
