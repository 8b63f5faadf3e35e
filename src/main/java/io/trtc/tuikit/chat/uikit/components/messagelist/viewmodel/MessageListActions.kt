/*
 * Holds plain data for the long-press menu: callbacks, per-message capability flags, and labels
 * and icons with matching field names. It also contains the recall time rule, a one-slot dialog
 * state and a few small shared types. Labels read string resources from a context and icons hold
 * drawable resource IDs, so each menu item combines the same-named field from both.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import android.content.Context
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageStatus
import io.trtc.tuikit.chat.uikit.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** What the long-press menu items do. */
data class MessageListActionCallbacks(
    val onEnterMultiSelectMode: (MessageInfo) -> Unit,
    val onForwardSingleMessage: (MessageInfo) -> Unit,
    val onConvertVoiceToText: (MessageInfo) -> Unit,
    val onTranslateText: (MessageInfo) -> Unit,
    val onQuoteMessage: (MessageInfo, String) -> Unit,
    val onListenFromHere: (MessageInfo) -> Unit,
    val onCopyText: (MessageInfo) -> Unit,
    val onRecall: (MessageInfo) -> Unit,
    val onDelete: (MessageInfo) -> Unit,
)

/** Which menu items one message offers. */
data class MessageListActionCapability(
    val isSupportMultiSelect: Boolean,
    val isSupportForward: Boolean,
    val isSupportQuote: Boolean,
    val isSupportCopy: Boolean,
    val isSupportRecall: Boolean,
    val isSupportDelete: Boolean,
    val showConvertToText: Boolean,
    val showTranslate: Boolean,
    val showListenFromHere: Boolean,
)

/**
 * Menu texts are read once, when from is called, so they follow the locale of the context passed
 * in at that moment.
 */
data class MessageListActionLabels(
    val copy: String,
    val forward: String,
    val quote: String,
    val multiSelect: String,
    val delete: String,
    val recall: String,
    val convertToText: String,
    val translate: String,
    val listenFromHere: String,
) {
    companion object {
        fun from(context: Context) = MessageListActionLabels(
            context.getString(R.string.message_list_action_copy),
            context.getString(R.string.message_list_action_forward),
            context.getString(R.string.message_list_action_quote),
            context.getString(R.string.message_list_action_multi_select),
            context.getString(R.string.message_list_action_delete),
            context.getString(R.string.message_list_action_recall),
            context.getString(R.string.message_list_action_convert_to_text),
            context.getString(R.string.message_list_action_translate),
            context.getString(R.string.message_list_action_listen_from_here),
        )
    }
}

/**
 * Holds drawable resource IDs for the menu items. defaults supplies the kit's bundled icons, but
 * callers can construct their own set instead.
 */
data class MessageListActionIcons(
    val copy: Int,
    val forward: Int,
    val quote: Int,
    val multiSelect: Int,
    val delete: Int,
    val recall: Int,
    val convertToText: Int,
    val translate: Int,
    val listenFromHere: Int,
) {
    companion object {
        fun defaults() = MessageListActionIcons(
            R.drawable.message_list_ic_copy,
            R.drawable.message_list_ic_forward,
            R.drawable.message_list_ic_quote,
            R.drawable.message_list_ic_multi_select,
            R.drawable.message_list_ic_delete,
            R.drawable.message_list_ic_recall,
            R.drawable.message_list_ic_convert_to_text,
            R.drawable.message_list_ic_translate,
            R.drawable.message_list_ic_listen_from_here,
        )
    }
}

/** Recall is offered for one's own sent messages, within two minutes of sending. */
object MessageRecallActionPolicy {
    /**
     * 2 * 60 * 1000 = 120000 ms.
     */
    const val RECALL_WINDOW_MILLIS = 2 * 60 * 1000L

    fun shouldShowRecall(
        isSelfMessage: Boolean,
        status: MessageStatus,
        messageTimestampSeconds: Long?,
        isFeatureEnabled: Boolean,
        currentTimeMillis: Long,
    ): Boolean {
        // Every condition must hold: the feature is on, the message is one's own, and it was sent
        // successfully. Pending or failed messages are never offered recall.
        if (!isFeatureEnabled || !isSelfMessage || status != MessageStatus.SEND_SUCCESS) return false
        // A missing or non-positive timestamp means recall is not offered.
        val sentAt = messageTimestampSeconds?.takeIf { it > 0L } ?: return false
        // The timestamp is in seconds, so it is scaled to milliseconds before comparing. For
        // example, a message sent at 1000 s checked at 1120000 ms gives exactly 120000 ms elapsed,
        // which is allowed; one millisecond later it is not. A current time earlier than the send
        // time gives a negative difference, which also passes.
        return currentTimeMillis - sentAt * 1000L <= RECALL_WINDOW_MILLIS
    }
}

/** The dialogs the list is asked to show. */
class MessageListDialogStateStore {
    /**
     * Holds the message waiting for a single forward, where null means no forward dialog is
     * requested. The handler must call clearSingleMessageForward afterwards, or the same value
     * stays set.
     */
    private val _singleMessageForward = MutableStateFlow<MessageInfo?>(null)
    val singleMessageForward: StateFlow<MessageInfo?> = _singleMessageForward

    /**
     * Setting the same message again while it is still set emits nothing new, because StateFlow
     * skips equal values.
     */
    fun showSingleMessageForward(message: MessageInfo) {
        _singleMessageForward.value = message
    }

    fun clearSingleMessageForward() {
        _singleMessageForward.value = null
    }
}

enum class MessageMediaFileType { IMAGE, VIDEO, SNAPSHOT, AUDIO, FILE }

/** Downloads of message resources; a caller learns through [Completion] that one has ended. */
class MessageResourceCoordinator {
    /**
     * Declared as a fun interface so that Kotlin callers can pass a lambda.
     */
    fun interface Completion {
        fun onComplete()
    }
}

data class TranslationProcessingState(
    val processingIds: Set<String>,
    val pendingSuccessIds: Set<String>,
)
