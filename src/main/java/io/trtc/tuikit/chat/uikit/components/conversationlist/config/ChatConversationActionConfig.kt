package io.trtc.tuikit.chat.uikit.components.conversationlist.config

import io.trtc.tuikit.chat.uikit.components.common.uicustom.Customizer
import io.trtc.tuikit.chat.uikit.components.conversationlist.model.ConversationCustomAction
import io.trtc.tuikit.chat.uikit.components.conversationlist.model.ConversationCustomActionContext

/**
 * A null switch means supported.
 */
class ChatConversationActionConfig @JvmOverloads constructor(
    isSupportMarkUnread: Boolean? = null,
    isSupportMute: Boolean? = null,
    isSupportPin: Boolean? = null,
    isSupportClearHistory: Boolean? = null,
    isSupportDelete: Boolean? = null,
    override val actionCustomizer: Customizer<ConversationCustomActionContext, ConversationCustomAction>? = null,
) : ConversationActionConfigProtocol {
    override val isSupportMarkUnread: Boolean = isSupportMarkUnread ?: true
    override val isSupportMute: Boolean = isSupportMute ?: true
    override val isSupportPin: Boolean = isSupportPin ?: true
    override val isSupportClearHistory: Boolean = isSupportClearHistory ?: true
    override val isSupportDelete: Boolean = isSupportDelete ?: true
}
