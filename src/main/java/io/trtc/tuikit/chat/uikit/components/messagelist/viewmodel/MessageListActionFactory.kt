package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import io.trtc.tuikit.atomicxcore.api.message.MessageActionStore
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.TextMessagePayload
import io.trtc.tuikit.chat.uikit.components.chatbot.ChatbotMessageProtocol
import io.trtc.tuikit.chat.uikit.components.messagelist.config.MessageListConfigProtocol
import io.trtc.tuikit.chat.uikit.components.messagelist.model.MessageCustomAction
import io.trtc.tuikit.chat.uikit.components.messagelist.utils.AuxiliaryTextVisibilityStore
import io.trtc.tuikit.chat.uikit.components.messagelist.utils.MessageListMessageSummaryFormatter

class MessageListActionFactory(
    private val config: MessageListConfigProtocol,
    private val latestMessageProvider: (MessageInfo) -> MessageInfo,
    private val auxiliaryTextVisibilityStore: AuxiliaryTextVisibilityStore,
    private val callbacks: MessageListActionCallbacks,
) {
    fun createDefaults(context: Context, messageInfo: MessageInfo): List<MessageCustomAction> {
        // Capability and the action store use the provider's result, not the passed messageInfo,
        // so menu items reflect that message's state.
        val currentMessage = latestMessageProvider(messageInfo)
        // Created once per menu, so revoke and delete act on currentMessage regardless of the
        // message the callback receives.
        val actionStore = MessageActionStore.create(currentMessage)
        val labels = MessageListActionLabels.from(context)
        val icons = MessageListActionIcons.defaults()
        // Callbacks are rewrapped: multi-select and listen-from-here get the original messageInfo,
        // quote drops the incoming summary and formats its own from config, and copy uses text
        // payload, then chatbot display text, else an empty string, which still replaces the
        // clipboard.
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
                onCopy = { clickedMessage ->
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val textContent = (clickedMessage.messagePayload as? TextMessagePayload)?.text
                        ?: ChatbotMessageProtocol.parse(clickedMessage)?.displayText
                    clipboard.setPrimaryClip(ClipData.newPlainText("Copied Text", textContent.orEmpty()))
                },
                onRevoke = { actionStore.revoke() },
                onDelete = { actionStore.delete() },
            ),
        )
    }
}
