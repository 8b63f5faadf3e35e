package io.trtc.tuikit.chat.uikit.components.messagelist.config

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.chat.uikit.components.common.uicustom.Customizer
import io.trtc.tuikit.chat.uikit.components.messagelist.model.MessageCustomAction
import io.trtc.tuikit.chat.uikit.components.messagelist.model.MessageCustomActionContext

/** Where message rows sit: each side by sender, or all on one side. */
enum class MessageAlignment { TWO_SIDED, LEFT, RIGHT }

/** What the message list reads from its configuration. */
interface MessageListConfigProtocol {
    val alignment: MessageAlignment
    val horizontalPadding: Int
    val avatarSpacing: Int
    val cellSpacing: Int
    val isShowLeftAvatar: Boolean
    val isShowRightAvatar: Boolean
    val isShowSenderName: Boolean
    val isShowTimeMessage: Boolean
    val isShowReadReceipt: Boolean
    val isSupportReaction: Boolean
    val defaultBackgroundColor: Int?
    val bubbleTextColor: Int?
    val ownBubbleAppearance: MessageBubbleAppearance?
    val incomingBubbleAppearance: MessageBubbleAppearance?
    val isSupportCopy: Boolean
    val isSupportForward: Boolean
    val isSupportQuote: Boolean
    val isSupportMultiSelect: Boolean
    val isSupportDelete: Boolean
    val isSupportRecall: Boolean
    val isSupportConvertToText: Boolean
    val isSupportTranslate: Boolean
    val isSupportListenFromHere: Boolean
    val enableGroupCalls: Boolean
    val enableChatbotReplyPlaceholder: Boolean
    val callMessageClickListener: ((CallMessageClickContext) -> Boolean)?
    val messageExclusions: List<(MessageInfo) -> Boolean>
    val customMessageRenderers: Map<String, CustomMessageRendererEntry>
    val actionCustomizer: Customizer<MessageCustomActionContext, MessageCustomAction>?
}

/** A custom card registered under a business ID, with its menu/quote summary. */
class CustomMessageRendererEntry(
    val renderer: io.trtc.tuikit.chat.uikit.components.messagelist.ui.MessageContentRenderer,
    val priority: Int,
    val summary: (io.trtc.tuikit.chat.uikit.components.messagelist.ui.MessageRenderContext) -> String,
)

/** A configuration that wraps another one. */
interface DelegatingMessageListConfig {
    val delegateConfig: MessageListConfigProtocol
}
