/*
 * Builds the long-press action menu for one chat message. resolveMessageListActionCapability turns
 * config and message state into on/off flags, and buildDefaultMessageActions turns those flags
 * into an ordered list of MessageCustomAction entries bound to callbacks.
 * MessageListActionFactory.createDefaults drives this path: it refreshes the message first, then
 * rebinds the callbacks to concrete work such as clipboard writes, quote summaries and store
 * calls. An optional customizer can then edit the list, and delete confirmation wraps the final
 * result before it is shown.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import io.trtc.tuikit.atomicxcore.api.message.AudioMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.MessageActionStore
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageStatus
import io.trtc.tuikit.atomicxcore.api.message.MessageType
import io.trtc.tuikit.atomicxcore.api.message.TextMessagePayload
import io.trtc.tuikit.chat.uikit.components.chatbot.ChatbotMessageProtocol
import io.trtc.tuikit.chat.uikit.components.chatbot.ChatbotMessageSource
import io.trtc.tuikit.chat.uikit.components.common.uicustom.CustomEditor
import io.trtc.tuikit.chat.uikit.components.common.uicustom.Customizer
import io.trtc.tuikit.chat.uikit.components.messagelist.config.MessageListConfigProtocol
import io.trtc.tuikit.chat.uikit.components.messagelist.model.MessageCustomAction
import io.trtc.tuikit.chat.uikit.components.messagelist.model.MessageCustomActionContext
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.popups.withDeleteConfirmation
import io.trtc.tuikit.chat.uikit.components.messagelist.utils.AuxiliaryTextVisibilityStore
import io.trtc.tuikit.chat.uikit.components.messagelist.utils.CallMessageParser
import io.trtc.tuikit.chat.uikit.components.messagelist.utils.MessageListMessageSummaryFormatter

/**
 * Keeps no list between calls: each createDefaults call resolves a fresh capability, labels, icons
 * and action store, so the menu reflects the message as latestMessageProvider returns it at that
 * moment.
 */
class MessageListActionFactory(
    private val config: MessageListConfigProtocol,
    private val latestMessageProvider: (MessageInfo) -> MessageInfo,
    private val auxiliaryTextVisibilityStore: AuxiliaryTextVisibilityStore,
    private val callbacks: MessageListActionCallbacks,
) {
    /**
     * Capability is resolved on the refreshed message. The multi-select and listen-from-here
     * callbacks still receive the original messageInfo argument.
     */
    fun createDefaults(context: Context, messageInfo: MessageInfo): List<MessageCustomAction> {
        val currentMessage = latestMessageProvider(messageInfo)
        // The store is bound to currentMessage, so onRecall and onDelete act on it through
        // revoke(null) and delete(null) and ignore whatever message the click passes in.
        val actionStore = MessageActionStore.create(currentMessage)
        val labels = MessageListActionLabels.from(context)
        val icons = MessageListActionIcons.defaults()
        // Forward, convert and translate callbacks pass through unchanged. Quote drops the empty
        // summary supplied by buildDefaultMessageActions and sends a summary formatted from config
        // instead. Copy takes the text payload's text, falls back to the chatbot display text, and
        // writes an empty string when neither exists.
        return buildDefaultMessageActions(
            resolveMessageListActionCapability(
                config,
                currentMessage,
                auxiliaryTextVisibilityStore,
            ),
            labels,
            icons,
            MessageListActionCallbacks(
                onEnterMultiSelectMode = { callbacks.onEnterMultiSelectMode(messageInfo) },
                onForwardSingleMessage = callbacks.onForwardSingleMessage,
                onConvertVoiceToText = callbacks.onConvertVoiceToText,
                onTranslateText = callbacks.onTranslateText,
                onQuoteMessage = { clickedMessage, _ ->
                    callbacks.onQuoteMessage(
                        clickedMessage,
                        MessageListMessageSummaryFormatter(config).format(context, clickedMessage)
                    )
                },
                onListenFromHere = { callbacks.onListenFromHere(messageInfo) },
                onCopyText = { clickedMessage ->
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val textContent = (clickedMessage.messagePayload as? TextMessagePayload)?.text
                        ?: ChatbotMessageProtocol.parse(clickedMessage)?.displayText
                    clipboard.setPrimaryClip(ClipData.newPlainText("Copied Text", textContent.orEmpty()))
                },
                onRecall = { actionStore.revoke(null) },
                onDelete = { actionStore.delete(null) },
            ),
        )
    }
}

/**
 * Adds at most one entry per flag in a fixed order: copy, forward, quote, multi-select, delete,
 * recall, convert, translate, listen. When all flags are false, the result is an empty list. The
 * ids are fixed strings that later steps can use to identify entries.
 */
internal fun buildDefaultMessageActions(
    capability: MessageListActionCapability,
    labels: MessageListActionLabels,
    icons: MessageListActionIcons,
    callbacks: MessageListActionCallbacks
): List<MessageCustomAction> {
    val actions = mutableListOf<MessageCustomAction>()
    if (capability.isSupportCopy) {
        actions.add(
            MessageCustomAction(
                id = "message.copy",
                title = labels.copy,
                icon = icons.copy,
                onClick = callbacks.onCopyText
            )
        )
    }
    if (capability.isSupportForward) {
        actions.add(
            MessageCustomAction(
                id = "message.forward",
                title = labels.forward,
                icon = icons.forward,
                onClick = callbacks.onForwardSingleMessage
            )
        )
    }
    // The summary is left empty here; the caller's onQuoteMessage decides what text to attach.
    if (capability.isSupportQuote) {
        actions.add(
            MessageCustomAction(
                id = "message.quote",
                title = labels.quote,
                icon = icons.quote,
                onClick = { message -> callbacks.onQuoteMessage(message, "") }
            )
        )
    }
    if (capability.isSupportMultiSelect) {
        actions.add(
            MessageCustomAction(
                id = "message.multiSelect",
                title = labels.multiSelect,
                icon = icons.multiSelect,
                onClick = callbacks.onEnterMultiSelectMode
            )
        )
    }
    // This is the only default entry created with isDestructive set.
    if (capability.isSupportDelete) {
        actions.add(
            MessageCustomAction(
                id = "message.delete",
                title = labels.delete,
                icon = icons.delete,
                onClick = callbacks.onDelete,
                isDestructive = true
            )
        )
    }
    if (capability.isSupportRecall) {
        actions.add(
            MessageCustomAction(
                id = "message.recall",
                title = labels.recall,
                icon = icons.recall,
                onClick = callbacks.onRecall
            )
        )
    }
    if (capability.showConvertToText) {
        actions.add(
            MessageCustomAction(
                id = "message.convertToText",
                title = labels.convertToText,
                icon = icons.convertToText,
                onClick = callbacks.onConvertVoiceToText
            )
        )
    }
    if (capability.showTranslate) {
        actions.add(
            MessageCustomAction(
                id = "message.translate",
                title = labels.translate,
                icon = icons.translate,
                onClick = callbacks.onTranslateText
            )
        )
    }
    if (capability.showListenFromHere) {
        actions.add(
            MessageCustomAction(
                id = "message.listenFromHere",
                title = labels.listenFromHere,
                icon = icons.listenFromHere,
                onClick = callbacks.onListenFromHere
            )
        )
    }
    return actions
}

/**
 * With no customizer, the defaults list itself is returned. Otherwise a CustomEditor is seeded
 * with the context and defaults, customize edits it in place, and the built list replaces the
 * defaults.
 */
internal fun applyMessageActionCustomizer(
    actionContext: MessageCustomActionContext,
    defaults: List<MessageCustomAction>,
    customizer: Customizer<MessageCustomActionContext, MessageCustomAction>?
): List<MessageCustomAction> {
    return if (customizer == null) {
        defaults
    } else {
        val editor = CustomEditor(actionContext, defaults)
        customizer.customize(editor)
        editor.build()
    }
}

/**
 * Customization runs first, so every entry left or added by the customizer reaches
 * withDeleteConfirmation together with onDeleteRequested.
 */
internal fun composeMessageLongPressActions(
    actionContext: MessageCustomActionContext,
    defaults: List<MessageCustomAction>,
    customizer: Customizer<MessageCustomActionContext, MessageCustomAction>?,
    onDeleteRequested: (MessageInfo, () -> Unit) -> Unit
): List<MessageCustomAction> {
    return withDeleteConfirmation(
        actions = applyMessageActionCustomizer(actionContext, defaults, customizer),
        onDeleteRequested = onDeleteRequested
    )
}

/**
 * The default arguments give a fresh visibility store and the current clock. Passing currentTimeMs
 * fixes the time used by the recall policy check.
 */
internal fun resolveMessageListActionCapability(
    config: MessageListConfigProtocol,
    message: MessageInfo,
    auxiliaryTextVisibilityStore: AuxiliaryTextVisibilityStore = AuxiliaryTextVisibilityStore(),
    currentTimeMs: Long = System.currentTimeMillis()
): MessageListActionCapability {
    val chatbotParsed = ChatbotMessageProtocol.parse(message)
    // Chatbot replies from FLOW or ERROR sources get a reduced menu. Multi-select, quote, recall,
    // convert, translate and listen are always off, and only forward, copy and delete can be on.
    if (chatbotParsed?.source == ChatbotMessageSource.FLOW ||
        chatbotParsed?.source == ChatbotMessageSource.ERROR
    ) {
        // Non-null here, because the source matched a non-null enum value above.
        // Actions stay hidden while a streamed reply is still a placeholder or unfinished, and for
        // violation messages. Error replies count as complete even when not marked finished.
        val actionEnabled = !chatbotParsed.isPlaceholder &&
            (chatbotParsed.source == ChatbotMessageSource.ERROR || chatbotParsed.isFinished) &&
            message.status != MessageStatus.VIOLATION
        // Example: a finished FLOW reply with status SEND_SUCCESS, and a config allowing forward,
        // copy and delete, yields all three. The same reply while isPlaceholder is true yields
        // none. An ERROR reply that is not SEND_SUCCESS can offer copy and delete but not forward.
        return MessageListActionCapability(
            isSupportMultiSelect = false,
            isSupportForward = actionEnabled && config.isSupportForward &&
                message.status == MessageStatus.SEND_SUCCESS,
            isSupportQuote = false,
            isSupportCopy = actionEnabled && config.isSupportCopy,
            isSupportRecall = false,
            isSupportDelete = actionEnabled && config.isSupportDelete,
            showConvertToText = false,
            showTranslate = false,
            showListenFromHere = false
        )
    }

    // Convert is offered only for a sent audio message whose transcript is missing, or whose
    // transcript the store marks hidden. Example: asrText "hello" that is not hidden gives false,
    // so the menu does not offer a transcript that is already shown.
    val showConvertToText = config.isSupportConvertToText &&
        message.messageType == MessageType.AUDIO &&
        message.status == MessageStatus.SEND_SUCCESS &&
        run {
            // A null msgID becomes an empty key, so every message without an id shares one
            // visibility entry.
            val messageID = message.msgID.orEmpty()
            val audioPayload = message.messagePayload as? AudioMessagePayload
            audioPayload?.asrText.isNullOrEmpty() ||
                auxiliaryTextVisibilityStore.isHidden(messageID)
        }

    // Translate follows the same rule as convert, applied to sent text messages and their
    // translatedText.
    val showTranslate = config.isSupportTranslate &&
        message.messageType == MessageType.TEXT &&
        message.status == MessageStatus.SEND_SUCCESS &&
        run {
            val textPayload = message.messagePayload as? TextMessagePayload
            textPayload?.translatedText.isNullOrEmpty() ||
                auxiliaryTextVisibilityStore.isHidden(message.msgID.orEmpty())
        }

    // Ordinary messages reach this point. Forward also excludes call messages, and quote requires
    // SEND_SUCCESS. Copy requires the TEXT type. Multi-select, delete and listen-from-here depend
    // only on config, and recall is delegated to MessageRecallActionPolicy with sender, status,
    // timestamp in seconds and the current time in milliseconds.
    return MessageListActionCapability(
        isSupportMultiSelect = config.isSupportMultiSelect,
        isSupportForward = config.isSupportForward &&
            message.status == MessageStatus.SEND_SUCCESS &&
            !CallMessageParser.isCallMessage(message),
        isSupportQuote = config.isSupportQuote &&
            message.status == MessageStatus.SEND_SUCCESS &&
            message.status != MessageStatus.VIOLATION,
        isSupportCopy = message.messageType == MessageType.TEXT &&
            config.isSupportCopy,
        isSupportRecall = MessageRecallActionPolicy.shouldShowRecall(
            isSelfMessage = message.isSentBySelf,
            status = message.status,
            messageTimestampSeconds = message.timestamp,
            isFeatureEnabled = config.isSupportRecall,
            currentTimeMillis = currentTimeMs
        ),
        isSupportDelete = config.isSupportDelete,
        showConvertToText = showConvertToText,
        showTranslate = showTranslate,
        showListenFromHere = config.isSupportListenFromHere
    )
}
