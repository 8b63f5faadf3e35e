/*
 * ChatMessageListConfig is the configuration the message list reads through
 * MessageListConfigProtocol. Each constructor argument falls back to a built-in default when it is
 * null. Options exposed as plain vals are fixed once the object is built. The rest sit in private
 * backing fields that the fluent setters change, and the protocol getters read those fields on
 * each access. Exclusions and custom renderers are copied into the config's own mutable
 * collections, so later additions change what readers of the config see.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.config

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.chat.uikit.components.common.uicustom.Customizer
import io.trtc.tuikit.chat.uikit.components.messagelist.model.MessageCustomAction
import io.trtc.tuikit.chat.uikit.components.messagelist.model.MessageCustomActionContext
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.MessageContentRenderer
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.MessageRenderContext

/**
 * The message list's configuration. Every constructor argument may be null, which keeps the
 * default; the fluent setters change one option each and return this configuration.
 */
class ChatMessageListConfig(
    alignment: MessageAlignment? = null,
    horizontalPadding: Int? = null,
    avatarSpacing: Int? = null,
    cellSpacing: Int? = null,
    isShowLeftAvatar: Boolean? = null,
    isShowRightAvatar: Boolean? = null,
    isShowSenderName: Boolean? = null,
    isShowTimeMessage: Boolean? = null,
    isShowReadReceipt: Boolean? = null,
    isSupportReaction: Boolean? = null,
    defaultBackgroundColor: Int? = null,
    bubbleTextColor: Int? = null,
    ownBubbleAppearance: MessageBubbleAppearance? = null,
    incomingBubbleAppearance: MessageBubbleAppearance? = null,
    isSupportCopy: Boolean? = null,
    isSupportForward: Boolean? = null,
    isSupportQuote: Boolean? = null,
    isSupportMultiSelect: Boolean? = null,
    isSupportDelete: Boolean? = null,
    isSupportRecall: Boolean? = null,
    isSupportConvertToText: Boolean? = null,
    isSupportTranslate: Boolean? = null,
    isSupportListenFromHere: Boolean? = null,
    enableGroupCalls: Boolean? = null,
    enableChatbotReplyPlaceholder: Boolean? = null,
    callMessageClickListener: ((CallMessageClickContext) -> Boolean)? = null,
    messageExclusions: List<(MessageInfo) -> Boolean>? = null,
    customMessageRenderers: Map<String, CustomMessageRendererEntry>? = null,
    actionCustomizer: Customizer<MessageCustomActionContext, MessageCustomAction>? = null,
) : MessageListConfigProtocol {
    /**
     * These options have no setter, so only the constructor can change them from their defaults.
     */
    override val alignment: MessageAlignment = alignment ?: MessageAlignment.TWO_SIDED
    override val horizontalPadding: Int = horizontalPadding ?: 16
    private var avatarSpacingValue: Int = avatarSpacing ?: 8
    /**
     * Spacing is in dp. The adapter multiplies cellSpacing by the screen density and puts half of
     * it above and half below each row.
     */
    private var cellSpacingValue: Int = cellSpacing ?: 16
    override val isShowLeftAvatar: Boolean = isShowLeftAvatar ?: true
    override val isShowRightAvatar: Boolean = isShowRightAvatar ?: true
    override val isShowSenderName: Boolean = isShowSenderName ?: true
    override val isShowTimeMessage: Boolean = isShowTimeMessage ?: true
    override val isShowReadReceipt: Boolean = isShowReadReceipt ?: true
    override val isSupportReaction: Boolean = isSupportReaction ?: true
    /**
     * Null colours and appearances stay null, so the adapter falls back to the side's appearance
     * or to theme tokens.
     */
    private var defaultBackgroundColorValue: Int? = defaultBackgroundColor
    private var bubbleTextColorValue: Int? = bubbleTextColor
    private var ownBubbleAppearanceValue: MessageBubbleAppearance? = ownBubbleAppearance
    private var incomingBubbleAppearanceValue: MessageBubbleAppearance? = incomingBubbleAppearance
    override val isSupportCopy: Boolean = isSupportCopy ?: true
    override val isSupportForward: Boolean = isSupportForward ?: true
    override val isSupportQuote: Boolean = isSupportQuote ?: true
    override val isSupportMultiSelect: Boolean = isSupportMultiSelect ?: true
    override val isSupportDelete: Boolean = isSupportDelete ?: true
    override val isSupportRecall: Boolean = isSupportRecall ?: true
    override val isSupportConvertToText: Boolean = isSupportConvertToText ?: true
    override val isSupportTranslate: Boolean = isSupportTranslate ?: true
    /**
     * Listen-from-here is the one support flag that defaults to off.
     */
    override val isSupportListenFromHere: Boolean = isSupportListenFromHere ?: false
    private var enableGroupCallsValue: Boolean = enableGroupCalls ?: true
    private var enableChatbotReplyPlaceholderValue: Boolean = enableChatbotReplyPlaceholder ?: true
    private var callMessageClickListenerValue: ((CallMessageClickContext) -> Boolean)? = callMessageClickListener
    /**
     * These are copies, so later calls to addMessageExclusion or setCustomMessageRenderer never
     * change the list or map the caller passed in.
     */
    private val exclusions: MutableList<(MessageInfo) -> Boolean> = messageExclusions.orEmpty().toMutableList()
    private val renderers: MutableMap<String, CustomMessageRendererEntry> = customMessageRenderers.orEmpty().toMutableMap()
    private var actionCustomizerValue = actionCustomizer

    override val avatarSpacing: Int get() = avatarSpacingValue
    override val cellSpacing: Int get() = cellSpacingValue
    override val defaultBackgroundColor: Int? get() = defaultBackgroundColorValue
    override val bubbleTextColor: Int? get() = bubbleTextColorValue
    override val ownBubbleAppearance: MessageBubbleAppearance? get() = ownBubbleAppearanceValue
    override val incomingBubbleAppearance: MessageBubbleAppearance? get() = incomingBubbleAppearanceValue
    override val enableGroupCalls: Boolean get() = enableGroupCallsValue
    override val enableChatbotReplyPlaceholder: Boolean get() = enableChatbotReplyPlaceholderValue
    override val callMessageClickListener: ((CallMessageClickContext) -> Boolean)? get() = callMessageClickListenerValue
    /**
     * The getters return the mutable collections themselves under read-only types, so a holder of
     * the returned list or map also sees later additions.
     */
    override val messageExclusions: List<(MessageInfo) -> Boolean> get() = exclusions
    override val customMessageRenderers: Map<String, CustomMessageRendererEntry> get() = renderers
    override val actionCustomizer: Customizer<MessageCustomActionContext, MessageCustomAction>? get() = actionCustomizerValue

    /**
     * Exclusions are appended in order, and the same function can be added more than once.
     */
    fun addMessageExclusion(exclusion: (MessageInfo) -> Boolean): ChatMessageListConfig = apply { exclusions.add(exclusion) }

    fun setEnableChatbotReplyPlaceholder(enabled: Boolean): ChatMessageListConfig = apply { enableChatbotReplyPlaceholderValue = enabled }

    fun setCallMessageClickListener(listener: ((CallMessageClickContext) -> Boolean)?): ChatMessageListConfig =
        apply { callMessageClickListenerValue = listener }

    /**
     * Passing null clears the colour, so the adapter falls back to appearance or theme colours
     * again.
     */
    fun setDefaultBackgroundColor(color: Int?): ChatMessageListConfig = apply { defaultBackgroundColorValue = color }

    fun setBubbleTextColor(color: Int?): ChatMessageListConfig = apply { bubbleTextColorValue = color }

    /**
     * The value is stored as given, with no check, so zero or negative spacing is accepted.
     */
    fun setAvatarSpacing(spacing: Int): ChatMessageListConfig = apply { avatarSpacingValue = spacing }

    fun setCellSpacing(spacing: Int): ChatMessageListConfig = apply { cellSpacingValue = spacing }

    /**
     * Passing null makes the adapter use the theme's bubble colour and 12 dp corners for the
     * user's own messages.
     */
    fun setOwnBubbleAppearance(appearance: MessageBubbleAppearance?): ChatMessageListConfig = apply { ownBubbleAppearanceValue = appearance }

    fun setIncomingBubbleAppearance(appearance: MessageBubbleAppearance?): ChatMessageListConfig =
        apply { incomingBubbleAppearanceValue = appearance }

    fun setEnableGroupCalls(enabled: Boolean): ChatMessageListConfig = apply { enableGroupCallsValue = enabled }

    /**
     * Passing null removes any customizer that was set before.
     */
    fun customizeActions(customizer: Customizer<MessageCustomActionContext, MessageCustomAction>?): ChatMessageListConfig =
        apply { actionCustomizerValue = customizer }

    /**
     * Renders custom messages whose data names [businessID] with [renderer]; [summary] gives the
     * text used for quotes and forwarding. A later registration with a higher priority wins.
     */
    fun setCustomMessageRenderer(
        businessID: String,
        renderer: MessageContentRenderer,
        priority: Int,
        summary: (MessageRenderContext) -> String,
    ): ChatMessageListConfig = apply {
        val current = renderers[businessID]
        // An equal priority also replaces the entry, because the check uses >=. For example,
        // registering priority 5 and then 5 again keeps the second entry, and a following
        // registration with priority 3 is ignored.
        if (current == null || priority >= current.priority) {
            renderers[businessID] = CustomMessageRendererEntry(renderer, priority, summary)
        }
    }
}
