/*
 * Holds the state of one conversation's message list and runs the work behind it. The store's
 * history flows into messageList through a merge step. Collectors on that list keep auxiliary-text
 * spinners in step and schedule a reload when the window looks corrupted. New-message events reach
 * the UI through a filtered flow that is muted while that reload runs. Hidden IDs, multi-select,
 * dialog targets and processing sets are separate state flows, while actions such as forwarding,
 * reactions, resending, read receipts and downloads call the store layer and report through
 * CompletionHandler callbacks. An audio controller plays one voice message at a time, and a shared
 * event flow tells the input area about quotes and blank-area taps.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.trtc.tuikit.atomicx.widget.basicwidget.toast.AtomicToast
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationListStore
import io.trtc.tuikit.atomicxcore.api.message.AudioMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.CustomMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.MessageInputStore
import io.trtc.tuikit.atomicxcore.api.message.SendMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.FileMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.ForwardMessageOption
import io.trtc.tuikit.atomicxcore.api.message.ImageMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.MediaQuality
import io.trtc.tuikit.atomicxcore.api.message.MessageActionStore
import io.trtc.tuikit.atomicxcore.api.message.MessageEvent
import io.trtc.tuikit.atomicxcore.api.message.MessageForwardType
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageListStore
import io.trtc.tuikit.atomicxcore.api.message.MessageLoadDirection
import io.trtc.tuikit.atomicxcore.api.message.MessageLoadOption
import io.trtc.tuikit.atomicxcore.api.message.MessageStatus
import io.trtc.tuikit.atomicxcore.api.message.MessageType
import io.trtc.tuikit.atomicxcore.api.message.OfflinePushInfo
import io.trtc.tuikit.atomicxcore.api.message.SendMessageOption
import io.trtc.tuikit.atomicxcore.api.message.TextMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.VideoMessagePayload
import io.trtc.tuikit.atomicxcore.impl.common.ContextProvider
import io.trtc.tuikit.chat.uikit.R
import io.trtc.tuikit.chat.uikit.components.imageviewer.ImageElement
import io.trtc.tuikit.chat.uikit.components.imageviewer.ImageViewerVideoPageRefreshPolicy
import io.trtc.tuikit.chat.uikit.components.messagelist.config.MessageListConfigProtocol
import io.trtc.tuikit.chat.uikit.components.messagelist.model.LoadingState
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.reactions.MessageReactionErrorPolicy
import io.trtc.tuikit.chat.uikit.components.messagelist.utils.AuxiliaryTextVisibilityStore
import io.trtc.tuikit.chat.uikit.components.messagelist.utils.MessageListMessageSummaryFormatter
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.File

/**
 * Most messages one forward may send one by one; merged forwards do not check it.
 */
const val FORWARD_MESSAGE_COUNT_LIMIT = 30

const val MESSAGE_AGGREGATION_TIME = 300

/**
 * Value of the "source" key on every runtime event.
 */
private const val MESSAGE_LIST_EVENT_SOURCE = "MessageList"

private const val QUOTE_MESSAGE_EVENT = "onQuoteMessage"

private const val FILE_URI_PREFIX = "file://"

private const val CONTENT_URI_PREFIX = "content://"

private const val HTTP_URI_PREFIX = "http://"

private const val HTTPS_URI_PREFIX = "https://"

/**
 * Events the message list sends to the input beside it, as maps with "source" = "MessageList" and
 * "event" ("onBlankAreaClick", or "onQuoteMessage" with "message" and "text").
 */
object MessageListRuntimeEvents {
    /**
     * tryEmit never suspends: with no collectors the event is dropped, and once 16 events are
     * buffered for a slow collector, further ones are lost.
     */
    val events = MutableSharedFlow<Map<String, Any?>>(extraBufferCapacity = 16)

    internal fun publish(event: String, extra: Map<String, Any?> = emptyMap()) {
        // Extra entries are added after source and event, so an extra with either key replaces it.
        events.tryEmit(mapOf("source" to MESSAGE_LIST_EVENT_SOURCE, "event" to event) + extra)
    }
}

/** Plays one voice message at a time; toggling the playing one stops it. */
class MessageAudioController {
    private var player: MediaPlayer? = null
    private val _playingMessageId = MutableStateFlow<String?>(null)
    val playingMessageId: StateFlow<String?> = _playingMessageId
    var onError: (String) -> Unit = AudioErrorLogger
    /**
     * Called with the ID of a message that played to its end; startListenFromHere sets it to
     * advance its queue.
     */
    var onCompletion: (String) -> Unit = {}

    /**
     * Stops whatever is playing first; if that was this same message the call ends there, so a
     * second tap stops it. Otherwise a new player is prepared from path and started, and only then
     * is the ID published.
     */
    fun toggle(messageId: String, path: String) {
        val wasPlaying = _playingMessageId.value
        stop()
        if (wasPlaying == messageId) return
        try {
            player = MediaPlayer()
            player?.apply {
                setDataSource(path)
                // On natural end the player is released and the ID cleared before onCompletion
                // runs, so a toggle made from onCompletion starts fresh.
                setOnCompletionListener {
                    stop()
                    onCompletion(messageId)
                }
                // prepare() blocks the calling thread until the source is ready.
                prepare()
                start()
            }
            _playingMessageId.value = messageId
        } catch (e: Exception) {
            stop()
            onError(e.message ?: e.toString())
        }
    }

    fun stop() {
        // Release errors are swallowed, so stop always clears the player and the playing ID.
        player?.runCatching { release() }
        player = null
        _playingMessageId.value = null
    }
}

/**
 * The state and work behind one conversation's message list: paging through the store, local
 * hiding, multi-select, reactions, voice-to-text, translation, media downloads and voice playback.
 */
class MessageListViewModel(
    val conversationID: String,
    val config: MessageListConfigProtocol,
) : ViewModel() {
    /**
     * One store per conversation ID, created with the view model.
     */
    val messageListStore: MessageListStore = MessageListStore.create(conversationID)
    /**
     * Shared by every merge of store history into the window.
     */
    private val merger = LiveHistoryMerger()
    private val _messageList = MutableStateFlow<List<MessageInfo>>(emptyList())

    /** Oldest first, as the store gives it. */
    val messageList: StateFlow<List<MessageInfo>> = _messageList
    private val _initialHistoryLoadState = MutableStateFlow(InitialHistoryLoadState.LOADING)
    internal val initialHistoryLoadState: StateFlow<InitialHistoryLoadState> = _initialHistoryLoadState
    private val _loadingState = MutableStateFlow(LoadingState())
    val loadingState: StateFlow<LoadingState> = _loadingState
    /**
     * IDs hidden on this device only; displayedMessages maps the list again whenever this changes.
     */
    val hiddenMessageIds = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Messages showing a voice-to-text or translation spinner; the translation failure handler
     * writes to it directly.
     */
    val _processingAuxiliaryTextMessageIds = MutableStateFlow<Set<String>>(emptySet())
    val processingAuxiliaryTextMessageIds: StateFlow<Set<String>> = _processingAuxiliaryTextMessageIds
    /**
     * Filled from the policy result of a success callback and drained by
     * syncPendingAuxiliaryTextProcessing once the text shows up in the list.
     */
    val pendingSuccessfulAsrMessageIds = mutableSetOf<String>()
    val pendingSuccessfulTranslationMessageIds = mutableSetOf<String>()
    /**
     * Voice messages waiting on a download before playing; add() returning false stops a second
     * download of the same message.
     */
    val pendingAudioPlaybackMessageIds = mutableSetOf<String>()
    /**
     * True while a sync repair reload runs; FilteredMessageEventCollector drops new-message events
     * during that time.
     */
    val holdingDirtyMessageList = MutableStateFlow(false)
    val audioController = MessageAudioController()
    val auxiliaryTextVisibilityStore = AuxiliaryTextVisibilityStore()
    val dialogStateStore = MessageListDialogStateStore()
    private val _isMultiSelectMode = MutableStateFlow(false)
    val isMultiSelectMode: StateFlow<Boolean> = _isMultiSelectMode
    private val _selectedMessages = MutableStateFlow<Set<MessageInfo>>(emptySet())
    val selectedMessages: StateFlow<Set<MessageInfo>> = _selectedMessages
    private val _emojiPickerMessage = MutableStateFlow<MessageInfo?>(null)
    val emojiPickerMessage: StateFlow<MessageInfo?> = _emojiPickerMessage
    private val _reactionDetailMessage = MutableStateFlow<MessageInfo?>(null)
    val reactionDetailMessage: StateFlow<MessageInfo?> = _reactionDetailMessage
    private val _readReceiptDialogMessage = MutableStateFlow<MessageInfo?>(null)
    val readReceiptDialogMessage: StateFlow<MessageInfo?> = _readReceiptDialogMessage
    private val _auxiliaryTextForward = MutableStateFlow<String?>(null)
    val auxiliaryTextForward: StateFlow<String?> = _auxiliaryTextForward
    /**
     * Set by loadInitialMessages and setLocateMessage, read through pendingLocateMessage, cleared
     * by reloadLatest.
     */
    private var locateMessage: MessageInfo? = null
    /**
     * IDs whose read receipt was already sent, so scrolling back over them sends nothing again.
     */
    private val sentReadReceiptIds = mutableSetOf<String>()
    /**
     * At most one repair runs; a new one is scheduled only once this job is no longer active.
     */
    private var syncRepairJob: Job? = null
    private val conversationListStore = ConversationListStore.create()

    /** New messages as they arrive, without typing notices. */
    val messageEvents: Flow<MessageEvent> = FilteredMessageEventFlow(messageListStore.messageEventFlow, this)

    /** Newest first, without hidden, excluded or typing messages. */
    val displayedMessages: Flow<List<MessageInfo>> =
        combine(messageList, hiddenMessageIds) { list, _ ->
            MessageListDisplayMapper(true, ShouldDisplayMessageFilter(this)).map(list)
        }

    /**
     * Both flags are read straight from the store's state on each access, not cached.
     */
    val hasNewerMessages: Boolean get() = messageListStore.state.hasNewerMessages.value
    val hasOlderMessages: Boolean get() = messageListStore.state.hasOlderMessages.value

    /**
     * Four collectors live as long as the view model: store history into the merged window, two
     * watchers on that window, and one on new-message events.
     */
    init {
        viewModelScope.launch {
            // Each store update replaces the whole window with a fresh merge; no live messages are
            // added, and the last flag is true only when no newer pages remain.
            messageListStore.state.messageList.collect { history ->
                _messageList.value = WindowMessagesMerger(merger)(history, emptyList(), !hasNewerMessages)
            }
        }
        viewModelScope.launch { messageList.collect(AuxiliaryTextSyncCollector(this@MessageListViewModel)) }
        viewModelScope.launch { messageList.collect(SyncRepairCollector(this@MessageListViewModel)) }
        // This collector reads the raw store events, so typing notices and events during a repair
        // reach it too.
        viewModelScope.launch { messageListStore.messageEventFlow.collect(ReceiveNewMessageCollector(this@MessageListViewModel)) }
    }

    /** Loads the first page: the latest messages, or the page around the message to locate. */
    fun loadInitialMessages(locate: MessageInfo?) {
        // The state is reset to LOADING before the load, so a repeat call after FAILED shows
        // loading again.
        locateMessage = locate
        _initialHistoryLoadState.value = InitialHistoryLoadState.LOADING
        viewModelScope.launch {
            // With a locate message the load pages both ways from it; without one it takes the
            // latest PAGE_COUNT (20) messages going older.
            val error = load(MessageLoadOption().apply {
                if (locate != null) {
                    cursor = locate
                    direction = MessageLoadDirection.BOTH
                } else {
                    direction = MessageLoadDirection.OLDER
                }
                pageCount = PAGE_COUNT
            })
            // A null error means the load succeeded.
            _initialHistoryLoadState.value =
                if (error == null) InitialHistoryLoadState.LOADED else InitialHistoryLoadState.FAILED
        }
    }

    /** The message the list should scroll to once it is loaded, or null. */
    fun pendingLocateMessage(): MessageInfo? = locateMessage

    fun setLocateMessage(message: MessageInfo?) {
        locateMessage = message
    }

    /**
     * Suspends until HistoryLoadCallback resumes the coroutine; callers read a null result as
     * success and a pair as failure code and description.
     */
    private suspend fun load(option: MessageLoadOption): Pair<Int, String>? =
        suspendCancellableCoroutine { continuation ->
            messageListStore.loadMessages(option, HistoryLoadCallback(continuation))
        }

    fun loadMoreOlderMessage() {
        // Ignored while an older load runs or when the store reports no older messages, so
        // repeated scroll triggers send one request.
        if (_loadingState.value.isLoadingOlder || !hasOlderMessages) return
        _loadingState.value = _loadingState.value.copy(isLoadingOlder = true)
        messageListStore.loadOlderMessages(object : CompletionHandler {
            override fun onSuccess() = done()
            override fun onFailure(code: Int, desc: String) = done()
            private fun done() {
                // Success and failure both clear only this flag, keeping the newer flag; a failed
                // page is retried by the next trigger.
                _loadingState.value = _loadingState.value.copy(isLoadingOlder = false)
            }
        })
    }

    fun loadMoreNewerMessage() {
        // Same guard as for older pages, on the newer flag.
        if (_loadingState.value.isLoadingNewer || !hasNewerMessages) return
        _loadingState.value = _loadingState.value.copy(isLoadingNewer = true)
        messageListStore.loadNewerMessages(object : CompletionHandler {
            override fun onSuccess() = done()
            override fun onFailure(code: Int, desc: String) = done()
            private fun done() {
                _loadingState.value = _loadingState.value.copy(isLoadingNewer = false)
            }
        })
    }

    /** Replaces the window with the latest page. */
    fun reloadLatest(completion: CompletionHandler) {
        // Afterwards pendingLocateMessage returns null, so no old anchor is scrolled to after the
        // reload.
        locateMessage = null
        messageListStore.loadMessages(
            MessageLoadOption().apply {
                direction = MessageLoadDirection.OLDER
                pageCount = PAGE_COUNT
            },
            completion,
        )
    }

    /**
     * Checks run in order: local hide, deleted status, each configured exclusion, then typing
     * notice; the first match hides the message.
     */
    fun shouldDisplayMessage(message: MessageInfo): Boolean {
        if (message.msgID in hiddenMessageIds.value) return false
        if (message.status == MessageStatus.DELETED) return false
        if (config.messageExclusions.any { it(message) }) return false
        return !io.trtc.tuikit.chat.uikit.components.messagelist.typing.TypingMessageProtocol.isTypingMessage(message)
    }

    /**
     * Returns the copy now in the window, with its newest payload, or the given one if it is no
     * longer in the window.
     */
    fun latestMessage(message: MessageInfo): MessageInfo =
        messageList.value.firstOrNull { it.msgID == message.msgID } ?: message

    /** The conversation was read: its unread count clears. */
    fun clearUnreadCount() {
        conversationListStore.clearConversationUnreadCount(conversationID)
    }

    // Multi-select

    fun enterMultiSelectMode(message: MessageInfo?) {
        _isMultiSelectMode.value = true
        // The message the mode was entered from, if any, starts as the only selection.
        _selectedMessages.value = listOfNotNull(message).toSet()
    }

    fun toggleSelection(message: MessageInfo) {
        val current = _selectedMessages.value
        // Matched by msgID, so a newer copy of a selected message toggles it off instead of adding
        // a second entry.
        val existing = current.firstOrNull { it.msgID == message.msgID }
        _selectedMessages.value = if (existing != null) current - existing else current + message
    }

    fun isSelected(message: MessageInfo): Boolean = _selectedMessages.value.any { it.msgID == message.msgID }

    fun exitMultiSelectMode() {
        _isMultiSelectMode.value = false
        _selectedMessages.value = emptySet()
    }

    /** Selected messages, oldest first. */
    fun selectedMessagesInOrder(): List<MessageInfo> {
        // Order comes from the window, not from the order of selection; selected messages no
        // longer in the window are left out.
        val ids = _selectedMessages.value.map { it.msgID }.toSet()
        return messageList.value.filter { it.msgID in ids }
    }

    /** Hides the selected messages from this list (they stay on the server and other devices). */
    fun deleteSelectedMessages() {
        // The task gets the ordered list before the selection is cleared.
        DeleteSelectedMessagesTask(this, selectedMessagesInOrder()).execute()
        exitMultiSelectMode()
    }

    /**
     * Forwards [messages] to each conversation, one by one or merged into one record. More than
     * [FORWARD_MESSAGE_COUNT_LIMIT] messages one by one are refused.
     */
    fun forwardMessages(
        context: Context,
        messages: List<MessageInfo>,
        conversationIDs: List<String>,
        merged: Boolean,
        completion: CompletionHandler,
    ) {
        // The limit is checked first: for example, 31 messages sent separately fail at once with
        // code -1, even when no target is given.
        if (!merged && messages.size > FORWARD_MESSAGE_COUNT_LIMIT) {
            completion.onFailure(-1, context.getString(R.string.message_list_forward_limit, FORWARD_MESSAGE_COUNT_LIMIT))
            return
        }
        // Empty messages or targets return without calling completion.
        if (messages.isEmpty() || conversationIDs.isEmpty()) return
        val formatter = MessageListMessageSummaryFormatter(config)
        // remaining counts targets still to report; failure keeps the latest failure seen.
        var remaining = conversationIDs.size
        var failure: Pair<Int, String>? = null
        conversationIDs.forEach { targetID ->
            val option = ForwardMessageOption(
                forwardType = if (merged) MessageForwardType.MERGED else MessageForwardType.SEPARATE,
                mergedForwardInfo = if (merged) {
                    // The merged record's summary holds at most the first three messages, each
                    // turned into one line by the formatter.
                    ForwardMessageOption.MergedForwardInfo(
                        title = context.getString(R.string.message_list_merged_title),
                        abstractList = messages.take(3).map { formatter.format(context, it) },
                        compatibleText = context.getString(R.string.message_list_merged_title),
                    )
                } else {
                    null
                },
                sendMessageOption = SendMessageOption(offlinePushInfo = createOfflinePushInfoForMultiConversation("", targetID)),
            )
            messageListStore.forwardMessages(messages, option, targetID, object : CompletionHandler {
                override fun onSuccess() = finish()
                override fun onFailure(code: Int, desc: String) {
                    failure = code to desc
                    finish()
                }

                private fun finish() {
                    // Completion fires once, when the last target reports; any failure makes the
                    // whole result a failure. Example: with 3 targets where the second fails,
                    // onFailure gets the second's code after the third reports.
                    remaining--
                    if (remaining > 0) return
                    val error = failure
                    if (error == null) completion.onSuccess() else completion.onFailure(error.first, error.second)
                }
            })
        }
    }

    // Dialog states

    fun showEmojiPicker(message: MessageInfo) {
        // Each dialog target is a nullable flow: a message shows that dialog for it, null
        // dismisses it.
        _emojiPickerMessage.value = message
    }

    fun clearEmojiPicker() {
        _emojiPickerMessage.value = null
    }

    fun showReactionDetail(message: MessageInfo) {
        _reactionDetailMessage.value = message
    }

    fun clearReactionDetail() {
        _reactionDetailMessage.value = null
    }

    fun showReadReceiptDialog(message: MessageInfo) {
        _readReceiptDialogMessage.value = message
    }

    fun clearReadReceiptDialog() {
        _readReceiptDialogMessage.value = null
    }

    fun forwardAuxiliaryText(text: String) {
        // Text waiting to be forwarded from a voice-to-text or translation result; null when there
        // is none.
        _auxiliaryTextForward.value = text
    }

    fun clearAuxiliaryTextForward() {
        _auxiliaryTextForward.value = null
    }

    // Reactions

    fun addReaction(message: MessageInfo, reactionID: String) {
        // Adding goes through a task, while removal calls removeMessageReaction directly.
        AddMessageReactionTask(this, message, reactionID).execute()
    }

    fun removeReaction(message: MessageInfo, reactionID: String) {
        removeMessageReaction(message, reactionID)
    }

    /** Adds the reaction, or takes it back when this user has already given it. */
    fun toggleReaction(message: MessageInfo, reactionID: String) {
        // Only this user's own entry for the same reaction counts; a null reaction list means
        // nothing to take back.
        val mine = message.reactionList.orEmpty().any { it.reactionID == reactionID && it.reactedByMyself }
        if (mine) removeReaction(message, reactionID) else addReaction(message, reactionID)
    }

    fun showReactionFailureToast(code: Int, desc: String) {
        // Without an application context nothing is logged or shown.
        val context = ContextProvider.applicationContext ?: return
        Log.w("MessageListViewModel", "reaction failed: $code $desc")
        AtomicToast.show(
            context,
            context.getString(MessageReactionErrorPolicy.resolveAddFailureMessageResId(code)),
            AtomicToast.Style.WARNING,
        )
    }

    // Voice to text and translation

    fun convertVoiceToText(message: MessageInfo) {
        val id = message.msgID
        // The text area is marked shown before any check, so an existing result reappears at once
        // without a new request.
        auxiliaryTextVisibilityStore.show(id)
        val payload = message.messagePayload as? AudioMessagePayload
        // Already converted: no request and no spinner.
        if (!payload?.asrText.isNullOrEmpty()) return
        // The ID stays in the processing set until a success or failure handler removes it.
        _processingAuxiliaryTextMessageIds.value = _processingAuxiliaryTextMessageIds.value + id
        ConvertVoiceToTextTask(this, message, id).execute()
    }

    fun translateText(message: MessageInfo) {
        val id = message.msgID
        auxiliaryTextVisibilityStore.show(id)
        val text = (message.messagePayload as? TextMessagePayload)?.text ?: return
        // An existing translation is shown without a new request.
        if (!(message.messagePayload as TextMessagePayload).translatedText.isNullOrEmpty()) return
        _processingAuxiliaryTextMessageIds.value = _processingAuxiliaryTextMessageIds.value + id
        // Translates the single text into the language of the device's default locale.
        MessageActionStore.create(message).translateText(
            listOf(text),
            null,
            java.util.Locale.getDefault().language,
            TranslateTextCompletionHandler(this, id),
        )
    }

    fun hideAuxiliaryText(message: MessageInfo) {
        auxiliaryTextVisibilityStore.hide(message.msgID)
    }

    /**
     * visible tells whether the converted text is already in the window copy; the policy turns
     * that, the processing set and the pending set into new sets that applyProcessingState writes
     * back.
     */
    fun handleVoiceConvertSuccess(messageId: String) {
        val message = messageList.value.firstOrNull { it.msgID == messageId }
        val visible = !(message?.messagePayload as? AudioMessagePayload)?.asrText.isNullOrEmpty()
        applyProcessingState(
            AuxiliaryTextProcessingStatePolicy.afterVoiceConvertSuccess(
                _processingAuxiliaryTextMessageIds.value,
                pendingSuccessfulAsrMessageIds.toSet(),
                messageId,
                visible,
            ),
            pendingSuccessfulAsrMessageIds,
        )
    }

    /**
     * Translation success goes through the same policy step as voice conversion, with its own
     * pending set and the translated text as the visible test.
     */
    fun handleTranslateSuccess(messageId: String) {
        val message = messageList.value.firstOrNull { it.msgID == messageId }
        val visible = !(message?.messagePayload as? TextMessagePayload)?.translatedText.isNullOrEmpty()
        applyProcessingState(
            AuxiliaryTextProcessingStatePolicy.afterVoiceConvertSuccess(
                _processingAuxiliaryTextMessageIds.value,
                pendingSuccessfulTranslationMessageIds.toSet(),
                messageId,
                visible,
            ),
            pendingSuccessfulTranslationMessageIds,
        )
    }

    /**
     * Replaces the shared processing set, and the given pending set in place, with the policy
     * result.
     */
    private fun applyProcessingState(state: TranslationProcessingState, pending: MutableSet<String>) {
        _processingAuxiliaryTextMessageIds.value = state.processingIds
        pending.clear()
        pending.addAll(state.pendingSuccessIds)
    }

    /** Ends the spinner of messages whose text arrived after their success callback. */
    fun syncPendingAuxiliaryTextProcessing(list: List<MessageInfo>) {
        // IDs of messages whose voice text or translation is now present in the list.
        val visible = list.filter { message ->
            when (val payload = message.messagePayload) {
                is AudioMessagePayload -> !payload.asrText.isNullOrEmpty()
                is TextMessagePayload -> !payload.translatedText.isNullOrEmpty()
                else -> false
            }
        }.map { it.msgID }.toSet()
        val pending = pendingSuccessfulAsrMessageIds + pendingSuccessfulTranslationMessageIds
        // Returns early when no pending ID has its text yet, so list updates unrelated to pending
        // work change nothing.
        if (pending.intersect(visible).isEmpty()) return
        val state = AuxiliaryTextProcessingStatePolicy.afterAuxiliaryTextVisible(
            _processingAuxiliaryTextMessageIds.value,
            pending,
            visible,
        )
        _processingAuxiliaryTextMessageIds.value = state.processingIds
        // Both pending sets keep only what the policy still lists, since the policy worked on
        // their union.
        pendingSuccessfulAsrMessageIds.retainAll(state.pendingSuccessIds)
        pendingSuccessfulTranslationMessageIds.retainAll(state.pendingSuccessIds)
    }

    /** A corrupted window (stale stream, time order broken) is reloaded once things settle. */
    fun scheduleSyncRepairIfNeeded(list: List<MessageInfo>) {
        // Skipped when the list looks fine or a repair is already waiting or running.
        if (!MessageListSyncRepairPolicy().isCorrupted(list) || syncRepairJob?.isActive == true) return
        syncRepairJob = viewModelScope.launch {
            // Waits three seconds and checks the current window again, so a disorder that settles
            // on its own triggers no reload.
            delay(SYNC_REPAIR_DELAY_MS)
            if (MessageListSyncRepairPolicy().isCorrupted(messageList.value)) {
                // New-message events are muted for the length of the reload; load returns its
                // error as a value, so the flag is cleared after success or failure alike.
                holdingDirtyMessageList.value = true
                load(MessageLoadOption().apply {
                    direction = MessageLoadDirection.OLDER
                    pageCount = PAGE_COUNT
                })
                holdingDirtyMessageList.value = false
            }
        }
    }

    /** Sends a failed message again: the failed copy goes, a new one is sent from its content. */
    fun resend(message: MessageInfo) {
        // Rebuilds a send payload from the failed message's content; media with no local path, and
        // any other content type, give null and the resend stops before anything is deleted.
        val payload = when (val content = message.messagePayload) {
            is TextMessagePayload -> SendMessagePayload.TextSendMessagePayload(content.text)
            is ImageMessagePayload -> content.originalImagePath?.let { SendMessagePayload.ImageSendMessagePayload(it) }
            is AudioMessagePayload -> content.audioPath?.let { SendMessagePayload.AudioSendMessagePayload(it, content.duration) }
            is VideoMessagePayload -> content.videoPath?.let {
                SendMessagePayload.VideoSendMessagePayload(it, content.videoType, content.videoDuration, content.videoSnapshotPath)
            }
            is FileMessagePayload -> content.filePath?.let { SendMessagePayload.FileSendMessagePayload(it, content.fileName, content.fileSize) }
            is CustomMessagePayload -> SendMessagePayload.CustomSendMessagePayload(content.customData, content.description, content.extensionInfo)
            else -> null
        } ?: return
        // The failed copy is deleted and the new message sent right after, without waiting for the
        // delete; the new send keeps the old message's read-receipt setting.
        MessageActionStore.create(message).delete(DeleteBeforeResendCallback())
        MessageInputStore.create(conversationID).sendMessage(
            payload,
            SendMessageOption(needReadReceipt = message.needReadReceipt),
            ResendCompletionCallback(),
        )
    }

    // Quote

    fun quoteMessage(message: MessageInfo, text: String) {
        // Goes to the input through MessageListRuntimeEvents with the message and the quote text.
        MessageListRuntimeEvents.publish(QUOTE_MESSAGE_EVENT, mapOf("message" to message, "text" to text))
    }

    fun notifyBlankAreaClick() {
        MessageListRuntimeEvents.publish("onBlankAreaClick")
    }

    // Read receipts

    fun sendReadReceipts(visible: List<MessageInfo>) {
        // Only messages not seen before are passed on; the action sends receipts just for those
        // from others that ask for one.
        val fresh = visible.filter { it.msgID !in sentReadReceiptIds }
        SendReadReceiptsAction(fresh, this).run()
        // Only IDs that needed a receipt are remembered, so own messages and those without a
        // request are checked again on later calls.
        fresh.filter { !it.isSentBySelf && it.needReadReceipt }.forEach { sentReadReceiptIds.add(it.msgID) }
    }

    // Media, voice and files

    fun downloadMessageMedia(message: MessageInfo, type: MessageMediaFileType, callback: CompletionHandler) {
        // Snapshots fetch the thumbnail and images the original; every other type uses standard
        // quality.
        val quality = when (type) {
            MessageMediaFileType.SNAPSHOT -> MediaQuality.THUMBNAIL
            MessageMediaFileType.IMAGE -> MediaQuality.ORIGINAL
            else -> MediaQuality.STANDARD
        }
        MessageActionStore.create(message).downloadMedia(quality, callback)
    }

    /** Plays the voice message, downloading it first when there is no local file yet. */
    fun playAudio(message: MessageInfo) {
        val id = message.msgID
        // A usable local file plays, or stops if it is playing, at once.
        val path = resolvePlayableAudioPath(message)
        if (path != null) {
            audioController.toggle(id, path)
            return
        }
        // A download already pending for this message is not started again.
        if (!pendingAudioPlaybackMessageIds.add(id)) return
        downloadMessageMedia(message, MessageMediaFileType.AUDIO, object : CompletionHandler {
            override fun onSuccess() {
                // Passes the window's latest copy rather than the one captured at the tap, whose
                // path was not playable.
                DownloadAudioSuccessTask(this@MessageListViewModel, id, latestMessage(message)).execute()
            }

            override fun onFailure(code: Int, desc: String) {
                DownloadAudioFailureTask(this@MessageListViewModel, id, code, desc).execute()
            }
        })
    }

    fun resolvePlayableAudioPath(message: MessageInfo): String? {
        val path = (message.messagePayload as? AudioMessagePayload)?.audioPath ?: return null
        // A blank path or one that is not an existing regular file counts as not playable, which
        // sends playAudio to download.
        return path.takeIf { it.isNotBlank() && File(it).isFile }
    }

    /** Plays the voice messages from [message] on, one after another. */
    fun startListenFromHere(message: MessageInfo) {
        val list = messageList.value
        // An unknown message gives index -1, coerced to 0, so the queue starts at the oldest
        // message in the window.
        val start = list.indexOfFirst { it.msgID == message.msgID }.coerceAtLeast(0)
        val queue = list.drop(start).filter { it.messageType == MessageType.AUDIO }.toMutableList()
        // Replaces any earlier completion handler, so only the latest queue continues. Example:
        // queue [a, b, c]; a finishes, is removed, and b plays.
        audioController.onCompletion = { finished ->
            queue.removeAll { it.msgID == finished }
            queue.firstOrNull()?.let { playAudio(it) }
        }
        queue.firstOrNull()?.let { playAudio(it) }
    }

    /**
     * An expected size of zero or less means unknown, so any existing file passes; otherwise the
     * byte length must match exactly, e.g. 1024 expected needs a 1024-byte file.
     */
    fun isCompleteAttachment(file: File, expectedSize: Int): Boolean =
        file.isFile && (expectedSize <= 0 || file.length() == expectedSize.toLong())

    /**
     * Returns false when the file could not be deleted.
     */
    fun deleteSdkFileCache(file: File): Boolean = file.delete()

    fun showAttachmentDownloadFailure() {
        // Without an application context nothing is shown.
        val context = ContextProvider.applicationContext ?: return
        AtomicToast.show(context, context.getString(R.string.message_list_download_failed), AtomicToast.Style.WARNING)
    }

    /**
     * Downloads a file message when needed, then calls [onReady] with its local path. A local
     * file of the wrong size (or one from others that is unreadable) is fetched again.
     */
    fun downloadFile(message: MessageInfo, onReady: (String) -> Unit) {
        val payload = message.messagePayload as? FileMessagePayload ?: return
        // A path that is not an existing file counts as no local copy.
        val existing = payload.filePath?.takeIf { File(it).isFile }
        // Example: a 2048-byte attachment found on disk with 2000 bytes is downloaded again.
        if (existing != null && isCompleteAttachment(File(existing), payload.fileSize)) {
            onReady(existing)
            return
        }
        downloadMessageMedia(
            message,
            MessageMediaFileType.FILE,
            AttachmentDownloadCallback(
                MessageResourceCoordinator.Completion {
                    // After the download, the window's latest copy supplies the path; onReady runs
                    // only when DownloadFileCheck accepts it and the file exists, otherwise
                    // nothing is called back here.
                    val latest = latestMessage(message).messagePayload as? FileMessagePayload
                    val path = latest?.filePath
                    if (path != null && latest.let { DownloadFileCheck(it, false, this, message)() } &&
                        File(path).isFile
                    ) {
                        onReady(path)
                    }
                },
                MessageMediaFileType.FILE,
                this,
            ),
        )
    }

    /** Images and videos of the list, oldest first, as the viewer shows them. */
    internal fun mediaEntries(): List<ImageViewerMediaEntry> = messageList.value.mapNotNull { message ->
        when (val payload = message.messagePayload) {
            is ImageMessagePayload -> ImageViewerMediaEntry(
                message.msgID,
                ImageElement(
                    key = message.msgID,
                    type = 0,
                    data = payload.originalImagePath?.takeIf { File(it).isFile }
                        ?: payload.originalImageURL ?: payload.thumbImagePath ?: payload.thumbImageURL,
                ),
            )
            is VideoMessagePayload -> ImageViewerMediaEntry(
                message.msgID,
                ImageElement(
                    key = message.msgID,
                    type = ImageViewerVideoPageRefreshPolicy.MEDIA_TYPE_VIDEO,
                    data = payload.videoPath?.takeIf { File(it).isFile } ?: payload.videoUrl,
                    snapshot = payload.videoSnapshotPath ?: payload.videoSnapshotUrl,
                ),
            )
            else -> null
        }
    }

    // Offline push

    fun createOfflinePushInfoForConversation(conversationID: String, message: MessageInfo): OfflinePushInfo? {
        // Without an application context no push info is built and null is returned.
        val context = ContextProvider.applicationContext ?: return null
        // The conversation ID is the push title; the description is the message summary.
        return OfflinePushInfo(
            title = conversationID,
            description = MessageListMessageSummaryFormatter(config).format(context, message),
        )
    }

    fun createOfflinePushInfoForMultiConversation(title: String, conversationID: String): OfflinePushInfo? {
        val context = ContextProvider.applicationContext ?: return null
        // An empty title falls back to the target's conversation ID, as for every forward here,
        // since forwardMessages passes an empty title.
        return OfflinePushInfo(
            title = title.ifEmpty { conversationID },
            description = context.getString(R.string.message_list_merged_title),
        )
    }

    override fun onCleared() {
        // Releases the player when the view model is cleared, so playback does not outlive it.
        audioController.stop()
    }

    companion object {
        /**
         * Page size for the first page, reloadLatest and repair reloads.
         */
        const val PAGE_COUNT = 20
        /**
         * Delay before a corrupted window is checked again and reloaded.
         */
        private const val SYNC_REPAIR_DELAY_MS = 3_000L
    }
}
