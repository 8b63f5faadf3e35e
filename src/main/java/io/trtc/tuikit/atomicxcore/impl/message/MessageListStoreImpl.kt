/*
 * Keeps one conversation's message list, its pinned list and the older/newer paging flags as state
 * flows, and keeps them current from IM SDK listener callbacks and in-process notifications.
 * loadMessages must run first. It stores the load option that loadOlderMessages and
 * loadNewerMessages reuse with a cursor taken from the ends of the list, and that option's list
 * type gates nearly every listener and observer handler. Each loaded or arriving message first
 * gets its quote resolved against known messages. Unresolved quotes are then retried from local
 * storage and the cloud on ioScope, and read receipts, extensions and reactions are fetched and
 * patched into the list by msgID as each answer arrives. Deletes, forwards and read receipts check
 * their input before calling the SDK and report through the CompletionHandler.
 */
package io.trtc.tuikit.atomicxcore.impl.message

import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMMessageExtension
import com.tencent.imsdk.v2.V2TIMMessageListGetOption
import com.tencent.imsdk.v2.V2TIMMessageReactionChangeInfo
import com.tencent.imsdk.v2.V2TIMMessageReactionResult
import com.tencent.imsdk.v2.V2TIMMessageReceipt
import com.tencent.imsdk.v2.V2TIMUserFullInfo
import com.tencent.imsdk.v2.V2TIMValueCallback

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.login.LoginStore
import io.trtc.tuikit.atomicxcore.api.login.UserProfile
import io.trtc.tuikit.atomicxcore.api.message.AudioMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.ForwardMessageOption
import io.trtc.tuikit.atomicxcore.api.message.MergedMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.MessageEvent
import io.trtc.tuikit.atomicxcore.api.message.MessageForwardType
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageListState
import io.trtc.tuikit.atomicxcore.api.message.MessageListStore
import io.trtc.tuikit.atomicxcore.api.message.MessageListType
import io.trtc.tuikit.atomicxcore.api.message.MessageLoadDirection
import io.trtc.tuikit.atomicxcore.api.message.MessageLoadOption
import io.trtc.tuikit.atomicxcore.api.message.MessageQuoteInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageReaction
import io.trtc.tuikit.atomicxcore.api.message.MessageStatus
import io.trtc.tuikit.atomicxcore.api.message.MessageType
import io.trtc.tuikit.atomicxcore.api.message.TextMessagePayload
import io.trtc.tuikit.atomicxcore.impl.common.AtomicMetrics
import io.trtc.tuikit.atomicxcore.impl.common.ChatUtil
import io.trtc.tuikit.atomicxcore.impl.common.DataReport
import io.trtc.tuikit.atomicxcore.impl.common.NotificationCenter
import io.trtc.tuikit.atomicxcore.impl.common.Observer
import io.trtc.tuikit.atomicxcore.impl.common.WeakAdvancedMsgListenerWrapper

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * MessageListStore internal implementation
 */
class MessageListStoreImpl(private val conversationID: String) : MessageListStore() {

    /**
     * Scope for SDK waits, staggered forward sends and quote lookups; work that touches the state
     * hops to Dispatchers.Main before writing or calling back. It uses a plain Job, not a
     * supervisor, so an uncaught failure in one child cancels the scope and every other child in
     * it.
     */
    internal val ioScope = CoroutineScope(Dispatchers.IO + Job())
    /**
     * Messages in ascending time order, oldest first. Every change replaces the whole list; a
     * StateFlow emits only when the new list differs from the old, so updates that find no
     * matching msgID cause no emission.
     */
    internal val _messageList = MutableStateFlow<List<MessageInfo>>(emptyList())
    /**
     * True when the last page loaded toward older messages was full, meaning another page may
     * exist; each HISTORY load resets it to false before requesting.
     */
    internal val _hasOlderMessages = MutableStateFlow<Boolean>(false)
    /**
     * While true the list's end is not the newest message, which changes how incoming messages are
     * handled in onRecvNewMessage.
     */
    internal val _hasNewerMessages = MutableStateFlow<Boolean>(false)
    /**
     * Filled by a PINNED load and kept current by pin notifications and SDK pin callbacks; cleared
     * together with the history.
     */
    private val _pinnedMessageList = MutableStateFlow<List<MessageInfo>>(emptyList())
    /**
     * Unbounded, so trySend from the SDK listener never has to wait for room; the single consumer
     * started in init handles messages one at a time in arrival order.
     */
    private val newMessageChannel = Channel<MessageInfo>(Channel.UNLIMITED)
    /**
     * With 64 extra slots and DROP_OLDEST, tryEmit never suspends or fails; when collectors fall
     * behind, the oldest pending events are discarded instead.
     */
    private val _messageEventFlow = MutableSharedFlow<MessageEvent>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    override val messageEventFlow = _messageEventFlow.asSharedFlow()
    /**
     * Read-only views of the four backing flows, handed to callers as one state object.
     */
    override val state = MessageListState(_messageList.asStateFlow(), _hasOlderMessages.asStateFlow(), _hasNewerMessages.asStateFlow(), _pinnedMessageList.asStateFlow())

    /**
     * Option of the last HISTORY load, null until the first one; loadMoreMessages refuses to run
     * while it is null. A PINNED load does not change it.
     */
    private var option: MessageLoadOption? = null

    /**
     * Falls back to HISTORY before any load, so the listener and observer handlers are active from
     * construction.
     */
    private val currentMessageListType: MessageListType
        get() = option?.messageListType ?: MessageListType.HISTORY

    /**
     * A null option becomes a default MessageLoadOption. HISTORY stores the option and clears both
     * paging flags before the request, so a load-more issued while the first page is in flight is
     * refused instead of using old flags; the result replaces the list. PINNED clears and refills
     * only the pinned list.
     */
    override fun loadMessages(option: MessageLoadOption?, completion: CompletionHandler?) {
        DataReport.reportAtomicMetrics(AtomicMetrics.MESSAGE_LIST)
        val nonNullOption = option ?: MessageLoadOption()
        when (nonNullOption.messageListType) {
            MessageListType.HISTORY -> {
                this.option = nonNullOption
                _hasOlderMessages.value = false
                _hasNewerMessages.value = false
                loadHistoryMessages(nonNullOption, isLoadMore = false, completion = completion)
            }
            MessageListType.PINNED -> {
                _pinnedMessageList.value = emptyList()
                loadPinnedMessages(completion)
            }
        }
    }

    /**
     * Both load-more entry points only pick a direction; loadMoreMessages checks the stored
     * option, the flag and the cursor.
     */
    override fun loadOlderMessages(completion: CompletionHandler?) {
        loadMoreMessages(MessageLoadDirection.OLDER, completion = completion)
    }

    override fun loadNewerMessages(completion: CompletionHandler?) {
        loadMoreMessages(MessageLoadDirection.NEWER, completion = completion)
    }

    /**
     * An empty list fails with 6017 before any SDK call.
     */
    override fun sendMessageReadReceipts(messageList: List<MessageInfo>, completion: CompletionHandler?) {
        if (messageList.isEmpty()) {
            completion?.onFailure(
                6017, "messageList cannot be empty"
            )
            return
        }

        // mapNotNull drops messages without rawMessage, so a size mismatch means at least one was
        // missing. Example: three messages with one null rawMessage give two raw messages, and the
        // call fails with 6017 without sending any receipt.
        val v2Messages = messageList.mapNotNull { it.rawMessage }
        if (v2Messages.size != messageList.size) {
            completion?.onFailure(
                6017, "MessageInfo.rawMessage cannot be null"
            )
            return
        }

        V2TIMManager.getMessageManager().sendMessageReadReceipts(
            v2Messages, object : V2TIMCallback {
                override fun onSuccess() {
                    completion?.onSuccess()
                }

                override fun onError(code: Int, desc: String?) {
                    completion?.onFailure(code, desc ?: "")
                }
            })
    }

    /**
     * Every message is checked before the SDK call, so a single message without rawMessage or with
     * an empty msgID aborts the whole batch and nothing is deleted.
     */
    override fun deleteMessages(messageList: List<MessageInfo>, completion: CompletionHandler?) {
        if (messageList.isEmpty()) {
            completion?.onFailure(
                6017, "messageList cannot be empty"
            )
            return
        }

        // The msgIDs are gathered alongside the raw messages because the list is not edited here;
        // removal happens through the notification posted after the SDK confirms.
        val v2Messages = ArrayList<V2TIMMessage>()
        val messageIDList = ArrayList<String>()
        for (message in messageList) {
            val rawMessage = message.rawMessage
            if (rawMessage == null) {
                completion?.onFailure(
                    6017,
                    "MessageInfo.rawMessage cannot be null"
                )
                return
            }
            if (message.msgID.isEmpty()) {
                completion?.onFailure(
                    6017,
                    "MessageInfo.msgID cannot be empty"
                )
                return
            }
            v2Messages.add(rawMessage)
            messageIDList.add(message.msgID)
        }

        // On SDK failure the list stays as it was and the SDK's code and description go to the
        // caller; the posted notification also reaches this store's own observer, which then runs
        // onMessageDeleted.
        V2TIMManager.getMessageManager().deleteMessages(
            v2Messages, object : V2TIMCallback {
                override fun onSuccess() {
                    // Let every store of this conversation drop the deleted messages
                    NotificationCenter.post("message_delete", mapOf("messageIDList" to messageIDList))
                    completion?.onSuccess()
                }

                override fun onError(code: Int, desc: String?) {
                    completion?.onFailure(code, desc ?: "")
                }
            })
    }

    override fun forwardMessages(
        messageList: List<MessageInfo>,
        option: ForwardMessageOption,
        conversationID: String,
        completion: CompletionHandler?
    ) {
        // Checks run in a fixed order and stop at the first failure: empty list, empty target
        // conversation, then per message a rawMessage, SEND_SUCCESS status and a type other than
        // TIPS or UNKNOWN. Merged forwarding adds a cap of 300 messages and a non-empty title.
        // Every rejection uses code 6017 and comes before anything is created or sent.
        if (messageList.isEmpty()) {
            completion?.onFailure(
                6017, "messageList cannot be empty"
            )
            return
        }
        if (conversationID.isEmpty()) {
            completion?.onFailure(
                6017, "conversationID cannot be empty"
            )
            return
        }
        for (message in messageList) {
            if (message.rawMessage == null) {
                completion?.onFailure(
                    6017,
                    "MessageInfo.rawMessage cannot be null"
                )
                return
            }
            if (message.status != MessageStatus.SEND_SUCCESS) {
                completion?.onFailure(
                    6017,
                    "Only successfully sent messages can be forwarded"
                )
                return
            }
            if (message.messageType == MessageType.TIPS || message.messageType == MessageType.UNKNOWN) {
                completion?.onFailure(
                    6017,
                    "Tips messages and unknown messages cannot be forwarded"
                )
                return
            }
        }
        // Merged mode sends one message bundling all the selected ones; any other forwardType
        // sends one forward copy per message.
        if (option.forwardType == MessageForwardType.MERGED) {
            if (messageList.size > 300) {
                completion?.onFailure(
                    6017,
                    "messageList count cannot exceed 300 when forwardType is MERGED"
                )
                return
            }
            val mergedForwardInfo = option.mergedForwardInfo
            if (mergedForwardInfo == null || mergedForwardInfo.title.isEmpty()) {
                completion?.onFailure(
                    6017,
                    "mergedForwardInfo and mergedForwardInfo.title cannot be empty when forwardType is MERGED"
                )
                return
            }
            forwardMergedMessages(messageList, option, conversationID, completion)
        } else {
            forwardSeparateMessages(messageList, conversationID, completion)
        }
    }

    private fun forwardMergedMessages(
        messageList: List<MessageInfo>,
        forwardOption: ForwardMessageOption,
        conversationID: String,
        completion: CompletionHandler?
    ) {
        val mergedInfo = forwardOption.mergedForwardInfo ?: return
        // No message is dropped here, since forwardMessages already rejected every message without
        // rawMessage.
        val v2Messages = messageList.mapNotNull { it.rawMessage }
        // The SDK builds the bundle from the title, abstract list and compatible text; a null
        // result is reported as failure with 6017 and nothing is sent.
        val mergerMessage = V2TIMManager.getMessageManager().createMergerMessage(
            v2Messages, mergedInfo.title, mergedInfo.abstractList, mergedInfo.compatibleText
        )
        if (mergerMessage == null) {
            completion?.onFailure(
                6017, "Failed to create merger message"
            )
            return
        }
        val sendOption = forwardOption.sendMessageOption
        // The read-receipt and extension flags come from sendMessageOption and default to false
        // when it is absent; the payload repeats the title and abstracts for display.
        val messageInfo = MessageInfo(
            messageType = MessageType.MERGED,
            messagePayload = MergedMessagePayload(title = mergedInfo.title, abstractList = mergedInfo.abstractList),
            needReadReceipt = sendOption?.needReadReceipt ?: false,
            isExtensionEnabled = sendOption?.isExtensionEnabled ?: false,
            offlinePushInfo = sendOption?.offlinePushInfo,
            rawMessage = mergerMessage
        )
        // Success or failure reaches the caller through the input store's own completion.
        sendMessageToConversation(messageInfo, conversationID, completion)
    }

    /**
     * Sends one forward copy per message to the target conversation, in list order, and reports
     * once after all of them finish.
     */
    private fun forwardSeparateMessages(messageList: List<MessageInfo>, conversationID: String, completion: CompletionHandler?) {
        // Each send is a lazy Deferred, so nothing starts until every forward copy has been
        // created; if creation fails part way, the ones built so far are cancelled before they
        // ever run and nothing is sent.
        val deferredResults = mutableListOf<Deferred<Result<Unit>>>()

        for ((index, message) in messageList.withIndex()) {
            val rawMessage = message.rawMessage ?: continue
            val forwardMessage = V2TIMManager.getMessageManager().createForwardMessage(rawMessage)
            if (forwardMessage == null) {
                deferredResults.forEach { it.cancel() }
                completion?.onFailure(
                    6017, "Failed to create forward message"
                )
                return
            }
            val messageInfo = MessageInfo(
                messageType = message.messageType,
                messagePayload = message.messagePayload,
                needReadReceipt = message.needReadReceipt,
                isExtensionEnabled = message.isExtensionEnabled,
                offlinePushInfo = message.offlinePushInfo,
                rawMessage = forwardMessage
            )
            // Stagger the sends so the forwarded messages keep their order
            val delayMillis = index * 100L
            // With three messages the delays are 0, 100 and 200 ms, so send k begins about 100·k
            // ms after start. runCatching turns a send failure into a Result, so one failure
            // neither throws out of awaitAll nor cancels the other sends.
            val deferred = ioScope.async(start = CoroutineStart.LAZY) {
                delay(delayMillis)
                runCatching { sendMessageToConversationSync(messageInfo, conversationID) }
            }
            deferredResults.add(deferred)
        }

        deferredResults.forEach { it.start() }
        // Reports on the main thread after every send has finished: success only if all succeeded,
        // otherwise code 6017 with the message of the first failure in list order.
        ioScope.launch {
            val results = deferredResults.awaitAll()
            val failure = results.firstNotNullOfOrNull { it.exceptionOrNull() }
            withContext(Dispatchers.Main) {
                if (failure == null) {
                    completion?.onSuccess()
                } else {
                    completion?.onFailure(6017, failure.message ?: "")
                }
            }
        }
    }

    /**
     * Resolves the quote info of the given messages from the cloud
     */
    internal fun fillQuoteInfoFromCloud(messages: List<MessageInfo>) {
        if (messages.isEmpty()) {
            return
        }

        // Lookups run one after another in a single coroutine. Each quote found is written as soon
        // as it is found, matched by the quoting message's msgID. Messages without quoteInfo, or
        // whose quoted message the cloud does not return, are left unchanged.
        ioScope.launch {
            for (message in messages) {
                val quoteInfo = message.quoteInfo ?: continue
                val quotedMessage = findQuotedMessageFromCloud(quoteInfo) ?: continue
                val resolvedQuoteInfo = buildFullQuoteInfo(quotedMessage, quoteInfo)
                withContext(Dispatchers.Main) {
                    _messageList.update { oldList ->
                        oldList.map { messageInfo ->
                            if (messageInfo.msgID == message.msgID) {
                                // A revoked or deleted state already recorded in the list survives
                                // when the cloud copy no longer reports one.
                                mergeResolvedQuoteInfo(messageInfo, resolvedQuoteInfo)
                            } else messageInfo
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves the quote info from the local storage first and falls back to the cloud
     */
    internal fun fillQuoteInfoFromStorageOrCloud(messages: List<MessageInfo>) {
        if (messages.isEmpty()) {
            return
        }

        ioScope.launch {
            // Quoted IDs are deduplicated, so two messages quoting the same message cost one local
            // lookup.
            val quotedMessageIDs = messages.mapNotNull { message ->
                message.quoteInfo?.msgID?.takeIf { it.isNotEmpty() }
            }.distinct()
            // findMessages gives an empty list on SDK error, so a failed local lookup sends every
            // quote on to the cloud path instead of failing.
            val localMessageMap = findMessages(quotedMessageIDs).associateBy { it.msgID }
            val resolvedQuoteInfoMap = mutableMapOf<String, MessageQuoteInfo>()
            val messagesNeedingCloudFetch = mutableListOf<MessageInfo>()
            for (message in messages) {
                val quoteInfo = message.quoteInfo ?: continue
                val quotedMessage = localMessageMap[quoteInfo.msgID]
                if (quotedMessage == null) {
                    messagesNeedingCloudFetch.add(message)
                    continue
                }
                resolvedQuoteInfoMap[message.msgID] = buildFullQuoteInfo(quotedMessage, quoteInfo)
            }
            // Local hits go into the list in a single update before any cloud request starts, so
            // they appear without waiting on the network.
            if (resolvedQuoteInfoMap.isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    _messageList.update { oldList ->
                        oldList.map { messageInfo ->
                            val resolvedQuoteInfo = resolvedQuoteInfoMap[messageInfo.msgID] ?: return@map messageInfo
                            mergeResolvedQuoteInfo(messageInfo, resolvedQuoteInfo)
                        }
                    }
                }
            }
            // Launches its own coroutine for the cloud lookups; with an empty list it returns at
            // once.
            fillQuoteInfoFromCloud(messagesNeedingCloudFetch)
        }
    }

    /**
     * Fills the quote info from the messages already known; returns the messages whose quoted message was not found
     */
    internal fun fillQuoteInfoLocally(messages: List<MessageInfo>): List<MessageInfo> {
        // Only messages whose quote names a non-empty msgID are considered; if there are none, the
        // result is empty and nothing is changed.
        val messagesWithQuote = messages.filter { message ->
            val quoteInfo = message.quoteInfo
            quoteInfo != null && quoteInfo.msgID.isNotEmpty()
        }
        if (messagesWithQuote.isEmpty()) {
            return emptyList()
        }

        // The lookup covers the current list plus the incoming batch, so a quote of a message in
        // the same page resolves. With duplicate msgIDs, toMap keeps the later entry, so the
        // batch's copy wins over the list's.
        val messageMap = buildMessageMap(_messageList.value + messages)
        val unresolvedMessages = mutableListOf<MessageInfo>()
        // Unlike the other resolvers this writes message.quoteInfo in place on the given objects;
        // every caller runs it before the batch is put into _messageList.
        for (message in messagesWithQuote) {
            val quoteInfo = message.quoteInfo ?: continue
            val quotedMessage = messageMap[quoteInfo.msgID]
            if (quotedMessage == null) {
                unresolvedMessages.add(message)
                continue
            }
            // Example: a recorded quote that is REVOKED and has a payload, resolved against a
            // message now SEND_SUCCESS, keeps the REVOKED quote. A recorded quote without a
            // payload always takes the resolved one.
            val fullQuoteInfo = buildFullQuoteInfo(quotedMessage, quoteInfo)
            // Keep a revoked/deleted state that the quoted message itself no longer shows
            message.quoteInfo = if (quoteInfo.messagePayload == null
                || !quoteInfo.status.isFinalUnavailableStatus()
                || fullQuoteInfo.status.isFinalUnavailableStatus()
            ) fullQuoteInfo else quoteInfo
        }
        return unresolvedMessages
    }

    /**
     * Messages with an empty msgID are left out; for a repeated msgID the last occurrence wins.
     */
    private fun buildMessageMap(messages: List<MessageInfo>): Map<String, MessageInfo> {
        return messages.mapNotNull { message ->
            message.msgID.takeIf { it.isNotEmpty() }?.let { it to message }
        }.toMap()
    }

    /**
     * Converts the raw SDK message to a MessageInfo first, then applies the same merge as the
     * overload below.
     */
    internal fun buildFullQuoteInfo(rawMessage: V2TIMMessage, partialQuoteInfo: MessageQuoteInfo): MessageQuoteInfo {
        return buildFullQuoteInfo(ChatUtil.convertToUIMessage(rawMessage), partialQuoteInfo)
    }

    /**
     * Keeps the partial quote's own fields, such as msgID, sequence and timestamp, and overwrites
     * only status, sender, type and payload from the quoted message.
     */
    internal fun buildFullQuoteInfo(message: MessageInfo, partialQuoteInfo: MessageQuoteInfo): MessageQuoteInfo {
        return partialQuoteInfo.copy(
            status = message.status,
            from = message.from,
            messageType = message.messageType,
            messagePayload = message.messagePayload
        )
    }

    /**
     * A locally REVOKED or DELETED quote is kept only when the resolved one is neither. Example:
     * local DELETED against resolved SEND_SUCCESS keeps DELETED; local SEND_SUCCESS against
     * resolved REVOKED takes REVOKED.
     */
    internal fun mergeResolvedQuoteInfo(message: MessageInfo, resolvedQuoteInfo: MessageQuoteInfo): MessageInfo {
        val quoteInfo = message.quoteInfo
        return message.copy(
            quoteInfo = if (quoteInfo != null && quoteInfo.status.isFinalUnavailableStatus()
                && !resolvedQuoteInfo.status.isFinalUnavailableStatus()
            ) quoteInfo else resolvedQuoteInfo
        )
    }

    /**
     * REVOKED and DELETED are the two statuses the quote merges protect from being overwritten by
     * fresher data.
     */
    private fun MessageStatus.isFinalUnavailableStatus(): Boolean {
        return this == MessageStatus.REVOKED || this == MessageStatus.DELETED
    }

    /**
     * Suspends until the SDK answers. An empty ID list skips the SDK, and an SDK error resumes
     * with an empty list, so callers treat a failure as "not found".
     */
    internal suspend fun findMessages(messageIDList: List<String>): List<V2TIMMessage> {
        if (messageIDList.isEmpty()) {
            return emptyList()
        }
        return suspendCancellableCoroutine { continuation ->
            V2TIMManager.getMessageManager().findMessages(
                messageIDList, object : V2TIMValueCallback<List<V2TIMMessage>> {
                    override fun onSuccess(messages: List<V2TIMMessage>?) {
                        continuation.resume(messages.orEmpty())
                    }

                    override fun onError(code: Int, desc: String?) {
                        continuation.resume(emptyList())
                    }
                })
        }
    }

    /**
     * Unlike findMessages, an SDK error resumes with an exception carrying code and description;
     * every caller wraps this in runCatching.
     */
    internal suspend fun getHistoryMessages(option: V2TIMMessageListGetOption): List<V2TIMMessage> {
        return suspendCancellableCoroutine { continuation ->
            V2TIMManager.getMessageManager().getHistoryMessageList(
                option, object : V2TIMValueCallback<List<V2TIMMessage>> {
                    override fun onSuccess(messages: List<V2TIMMessage>?) {
                        continuation.resume(messages.orEmpty())
                    }

                    override fun onError(code: Int, desc: String?) {
                        continuation.resumeWithException(Exception("code=$code, desc=${desc ?: ""}"))
                    }
                })
        }
    }

    /**
     * Group conversations are searched by sequence and one-to-one ones by timestamp. A
     * conversationID that yields neither a group ID nor a user ID gives null.
     */
    internal suspend fun findQuotedMessageFromCloud(quoteInfo: MessageQuoteInfo): V2TIMMessage? {
        val groupID = ChatUtil.getGroupID(conversationID)
        if (!groupID.isNullOrEmpty()) {
            return findQuotedMessageBySequence(groupID, quoteInfo)
        }
        val userID = ChatUtil.getUserID(conversationID) ?: return null
        return findQuotedMessageByTimestamp(userID, quoteInfo)
    }

    /**
     * A sequence of 0 or below cannot be queried and gives null. The request names exactly that
     * sequence, and the result counts only if its msgID matches the quote, so a different message
     * at that sequence is ignored. Request errors also give null.
     */
    private suspend fun findQuotedMessageBySequence(groupID: String, quoteInfo: MessageQuoteInfo): V2TIMMessage? {
        if (quoteInfo.sequence <= 0L) {
            return null
        }
        val getOption = V2TIMMessageListGetOption().apply {
            this.groupID = groupID
            count = 1
            getType = V2TIMMessageListGetOption.V2TIM_GET_CLOUD_OLDER_MSG
            messageSeqList = listOf(quoteInfo.sequence)
        }
        val messages = runCatching { getHistoryMessages(getOption) }.getOrElse { emptyList() }
        return messages.firstOrNull { it.msgID == quoteInfo.msgID }
    }

    /**
     * A timestamp of 0 or below gives null. At most two cloud requests are made, and the wider one
     * runs only when the first did not return the quoted msgID.
     */
    private suspend fun findQuotedMessageByTimestamp(userID: String, quoteInfo: MessageQuoteInfo): V2TIMMessage? {
        if (quoteInfo.timestamp <= 0L) {
            return null
        }
        // Try a single message first, then widen the page
        return fetchC2CQuotedMessageByTimestamp(userID, quoteInfo, 1)
            ?: fetchC2CQuotedMessageByTimestamp(userID, quoteInfo, 5)
    }

    /**
     * Asks the cloud for older messages in a window of getTimePeriod 1 starting at the quote's
     * timestamp, and picks the one whose msgID matches; errors give null.
     */
    private suspend fun fetchC2CQuotedMessageByTimestamp(
        userID: String, quoteInfo: MessageQuoteInfo, count: Int
    ): V2TIMMessage? {
        val getOption = V2TIMMessageListGetOption().apply {
            this.userID = userID
            this.count = count
            getType = V2TIMMessageListGetOption.V2TIM_GET_CLOUD_OLDER_MSG
            getTimeBegin = quoteInfo.timestamp
            getTimePeriod = 1L
        }
        val messages = runCatching { getHistoryMessages(getOption) }.getOrElse { emptyList() }
        return messages.firstOrNull { it.msgID == quoteInfo.msgID }
    }

    /**
     * Keeps the order; each SDK message becomes one MessageInfo.
     */
    internal fun convertToUIMessageList(imMessages: List<V2TIMMessage>): List<MessageInfo> {
        return imMessages.map { ChatUtil.convertToUIMessage(it) }
    }

    /**
     * Maps the message types of the option to IM SDK element types
     */
    private fun getMessageTypeList(option: MessageLoadOption): List<Int> {
        // Types with no mapping are dropped, so a filter holding only such types yields an empty
        // list, which the get options treat as "no filter" and send to the cloud.
        return option.messageTypeList.mapNotNull { type ->
            when (type) {
                MessageType.TEXT -> V2TIMMessage.V2TIM_ELEM_TYPE_TEXT
                MessageType.IMAGE -> V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE
                MessageType.VIDEO -> V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO
                MessageType.AUDIO -> V2TIMMessage.V2TIM_ELEM_TYPE_SOUND
                MessageType.FILE -> V2TIMMessage.V2TIM_ELEM_TYPE_FILE
                MessageType.FACE -> V2TIMMessage.V2TIM_ELEM_TYPE_FACE
                MessageType.TIPS -> V2TIMMessage.V2TIM_ELEM_TYPE_GROUP_TIPS
                MessageType.CUSTOM -> V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM
                MessageType.MERGED -> V2TIMMessage.V2TIM_ELEM_TYPE_MERGER
                MessageType.STREAM -> 11
                else -> null
            }
        }
    }

    /**
     * Builds the SDK query for one side of a BOTH load; the two sides differ only in getType. A
     * cursor whose rawMessage has a non-empty msgID anchors the query on that message and ignores
     * sequence and timestamp. Otherwise the cursor's sequence, or -1 when there is none, and its
     * timestamp are used. Example: a cursor without rawMessage, sequence 120 and timestamp T gives
     * lastMsg null, lastMsgSeq 120 and getTimeBegin T.
     */
    private fun buildTwoSideGetOption(
        option: MessageLoadOption, messageTypeList: List<Int>, direction: MessageLoadDirection
    ): V2TIMMessageListGetOption {
        val lastMsg = option.cursor?.rawMessage
        val hasCursorMessage = lastMsg != null && !lastMsg.msgID.isNullOrEmpty()
        return V2TIMMessageListGetOption().apply {
            userID = ChatUtil.getUserID(conversationID)
            groupID = ChatUtil.getGroupID(conversationID)
            count = option.pageCount
            this.lastMsg = if (hasCursorMessage) lastMsg else null
            lastMsgSeq = if (hasCursorMessage) -1L else (option.cursor?.sequence ?: -1L)
            if (!hasCursorMessage) {
                option.cursor?.timestamp?.let { getTimeBegin = it }
            }
            this.messageTypeList = messageTypeList
            // A type filter forces a local query, and no filter queries the cloud; NEWER maps to
            // the newer variants, any other direction to the older ones.
            getType = when (direction) {
                MessageLoadDirection.NEWER -> {
                    if (messageTypeList.isNotEmpty()) V2TIMMessageListGetOption.V2TIM_GET_LOCAL_NEWER_MSG
                    else V2TIMMessageListGetOption.V2TIM_GET_CLOUD_NEWER_MSG
                }
                else -> {
                    if (messageTypeList.isNotEmpty()) V2TIMMessageListGetOption.V2TIM_GET_LOCAL_OLDER_MSG
                    else V2TIMMessageListGetOption.V2TIM_GET_CLOUD_OLDER_MSG
                }
            }
        }
    }

    /**
     * BOTH goes to loadTwoSideMessages before any option is built. The single-direction query
     * below sets the same fields as buildTwoSideGetOption, with getType chosen from
     * option.direction.
     */
    private fun loadHistoryMessages(
        option: MessageLoadOption,
        isLoadMore: Boolean,
        completion: CompletionHandler?
    ) {
        if (option.direction == MessageLoadDirection.BOTH) {
            loadTwoSideMessages(option, completion)
            return
        }
        val messageTypeArray = getMessageTypeList(option)
        val lastMsg = option.cursor?.rawMessage
        val hasCursorMessage = lastMsg != null && !lastMsg.msgID.isNullOrEmpty()
        val getOption = V2TIMMessageListGetOption().apply {
            userID = ChatUtil.getUserID(conversationID)
            groupID = ChatUtil.getGroupID(conversationID)
            this.lastMsg = if (hasCursorMessage) lastMsg else null
            lastMsgSeq = if (hasCursorMessage) -1L else (option.cursor?.sequence ?: -1L)
            if (!hasCursorMessage) {
                option.cursor?.timestamp?.let { getTimeBegin = it }
            }
            count = option.pageCount

            messageTypeList = messageTypeArray
            getType = when (option.direction) {
                MessageLoadDirection.NEWER -> {
                    if (messageTypeArray.isNotEmpty()) V2TIMMessageListGetOption.V2TIM_GET_LOCAL_NEWER_MSG
                    else V2TIMMessageListGetOption.V2TIM_GET_CLOUD_NEWER_MSG
                }
                else -> {
                    if (messageTypeArray.isNotEmpty()) V2TIMMessageListGetOption.V2TIM_GET_LOCAL_OLDER_MSG
                    else V2TIMMessageListGetOption.V2TIM_GET_CLOUD_OLDER_MSG
                }
            }
        }

        // The callback publishes the page, then starts quote retries and supplemental fetches;
        // nothing here moves to another dispatcher.
        V2TIMManager.getMessageManager().getHistoryMessageList(
            getOption, object : V2TIMValueCallback<List<V2TIMMessage>> {
                override fun onSuccess(messages: List<V2TIMMessage>?) {
                    val v2Messages = messages.orEmpty()
                    val isNewer = option.direction == MessageLoadDirection.NEWER
                    // Older pages arrive newest first; the list is kept in ascending order
                    val orderedMessages = if (isNewer) v2Messages else v2Messages.reversed()
                    val uiMessages = convertToUIMessageList(orderedMessages)
                    // A full page is read as "more may exist". Example: pageCount 20 with 20
                    // results sets the flag true; 15 results set it false, and the next load-more
                    // in that direction is refused. An empty page also sets it false.
                    val hasMore = v2Messages.size >= option.pageCount
                    // Quotes are filled from known messages before the page is published; only the
                    // ones still unresolved are retried from storage or the cloud afterwards.
                    val messagesNeedingQuoteRetry = fillQuoteInfoLocally(uiMessages)
                    // On load-more, newer pages go at the end and older pages at the start; a
                    // first load replaces the list. Only the flag of the loaded direction changes.
                    if (isNewer) {
                        _hasNewerMessages.value = hasMore
                        _messageList.update { oldList -> if (isLoadMore) oldList + uiMessages else uiMessages }
                    } else {
                        _hasOlderMessages.value = hasMore
                        _messageList.update { oldList -> if (isLoadMore) uiMessages + oldList else uiMessages }
                    }
                    // These fetches patch entries by msgID when they return, so a message that
                    // left the list in the meantime is simply not updated.
                    fetchMessageSupplementalData(uiMessages)
                    fillQuoteInfoFromStorageOrCloud(messagesNeedingQuoteRetry)
                    // Completion fires before the supplemental data and the quote retries have
                    // arrived.
                    completion?.onSuccess()
                }

                override fun onError(code: Int, desc: String?) {
                    // On error the list and flags stay as they were; after the reset in
                    // loadMessages a failed first load leaves both flags false.
                    completion?.onFailure(code, desc ?: "")
                }
            })
    }

    /**
     * Pinned lists exist only for group conversations; other conversations fail with 6017 before
     * any SDK call.
     */
    private fun loadPinnedMessages(completion: CompletionHandler?) {
        val groupID = ChatUtil.getGroupID(conversationID)
        if (groupID.isNullOrEmpty()) {
            completion?.onFailure(
                6017,
                "Only group conversations support pinned message list"
            )
            return
        }

        V2TIMManager.getMessageManager().getPinnedGroupMessageList(
            groupID, object : V2TIMValueCallback<List<V2TIMMessage>> {
                override fun onSuccess(v2Messages: List<V2TIMMessage>) {
                    // Convert V2TIMMessage to MessageInfo and mark as pinned
                    val uiMessages = convertToUIMessageList(v2Messages).map { uiMessage ->
                        uiMessage.copy(isPinned = true)
                    }
                    // The whole pinned list is replaced, not merged with what was there.
                    _pinnedMessageList.value = uiMessages
                    completion?.onSuccess()
                }

                override fun onError(code: Int, desc: String?) {
                    completion?.onFailure(code, desc ?: "")
                }
            })
    }

    /**
     * Loads both sides of the cursor at once and stitches them into one ascending list around the
     * cursor message.
     */
    private fun loadTwoSideMessages(
        option: MessageLoadOption, handler: CompletionHandler?
    ) {
        ioScope.launch {

            val messageTypes = getMessageTypeList(option)

            val olderOption = buildTwoSideGetOption(option, messageTypes, MessageLoadDirection.OLDER)
            val newerOption = buildTwoSideGetOption(option, messageTypes, MessageLoadDirection.NEWER)

            // Each side runs in runCatching, so a failing request neither cancels the other side
            // nor throws out of launch.
            val olderDeferred = async { runCatching { getHistoryMessages(olderOption) } }
            val newerDeferred = async { runCatching { getHistoryMessages(newerOption) } }

            val olderResult = olderDeferred.await()
            val newerResult = newerDeferred.await()

            // The load fails only when both sides failed; if one side succeeds, the failed side
            // counts as empty and completion still reports success.
            if (olderResult.isFailure && newerResult.isFailure) {
                val olderErr = olderResult.exceptionOrNull()?.message ?: "Unknown"
                val newerErr = newerResult.exceptionOrNull()?.message ?: "Unknown"
                withContext(Dispatchers.Main) {
                    handler?.onFailure(6017, "Failed to load messages: older=$olderErr, newer=$newerErr")
                }
                return@launch
            }

            val olderMessages = olderResult.getOrElse { emptyList() }
            val newerMessages = newerResult.getOrElse { emptyList() }
            val cursorMessage = option.cursor?.rawMessage

            val cursorMessageValid = cursorMessage != null && !cursorMessage.msgID.isNullOrEmpty()

            // Order: older results reversed into ascending order, then the cursor message, then
            // newer results. A newer message whose msgID already appeared is skipped, while
            // messages with an empty msgID are kept. Example: older [9, 8], cursor 10 and newer
            // [10, 11] give [8, 9, 10, 11].
            val combinedMessages = mutableListOf<V2TIMMessage>()
            combinedMessages.addAll(olderMessages.reversed())

            // cursorMessageValid already implies non-null; the repeated null check lets the
            // compiler smart-cast cursorMessage.
            if (cursorMessageValid && cursorMessage != null) {
                combinedMessages.add(cursorMessage)
            }

            val seenMsgIDs = mutableSetOf<String>()
            for (msg in combinedMessages) {
                val msgID = msg.msgID
                if (!msgID.isNullOrEmpty()) {
                    seenMsgIDs.add(msgID)
                }
            }

            for (msg in newerMessages) {
                val msgID = msg.msgID
                if (msgID.isNullOrEmpty() || !seenMsgIDs.contains(msgID)) {
                    combinedMessages.add(msg)
                }
            }

            val uiMessages = convertToUIMessageList(combinedMessages)
            // Quotes are resolved on the IO thread before the list is published.
            val messagesNeedingQuoteRetry = fillQuoteInfoLocally(uiMessages)

            withContext(Dispatchers.Main) {
                _messageList.value = uiMessages
                // Flags come from each side's own count, so a side that failed counts as 0 and
                // sets its flag to false.
                _hasOlderMessages.value = olderMessages.size >= option.pageCount
                _hasNewerMessages.value = newerMessages.size >= option.pageCount
                fetchMessageSupplementalData(uiMessages)
                handler?.onSuccess()
            }

            // Quote retries start only after the list and the completion are out.
            fillQuoteInfoFromStorageOrCloud(messagesNeedingQuoteRetry)
        }
    }

    /**
     * Reuses the last HISTORY option with the requested direction and a cursor at the matching end
     * of the list. It refuses without an SDK call when no HISTORY load has run, when that
     * direction's flag is false, or when no message in the list has a rawMessage.
     */
    private fun loadMoreMessages(
        direction: MessageLoadDirection, completion: CompletionHandler?
    ) {
        val currentOption = option
        if (currentOption == null) {
            completion?.onFailure(
                6017, "Please call loadMessages first"
            )
            return
        }

        var moreOption = currentOption.copy(direction = direction)
        when (direction) {
            MessageLoadDirection.OLDER -> {
                if (!_hasOlderMessages.value) {
                    completion?.onFailure(
                        6017, "No more older message"
                    )
                    return
                }
                // The cursor is the first message that has a rawMessage; leading entries without
                // one are skipped.
                val oldestMessage = _messageList.value.firstNotNullOfOrNull { messageInfo ->
                    messageInfo.takeIf { it.rawMessage != null }
                }
                if (oldestMessage == null) {
                    completion?.onFailure(
                        6017, "No more older message"
                    )
                    return
                }
                // The copy keeps the stored pageCount and type filter, so the page continues the
                // same query.
                moreOption = moreOption.copy(cursor = oldestMessage)
            }
            MessageLoadDirection.NEWER -> {
                if (!_hasNewerMessages.value) {
                    completion?.onFailure(
                        6017, "No more newer message"
                    )
                    return
                }
                val lastMessage = _messageList.value.lastOrNull { it.rawMessage != null }
                if (lastMessage == null) {
                    completion?.onFailure(
                        6017, "No more newer message"
                    )
                    return
                }
                moreOption = moreOption.copy(cursor = lastMessage)
            }
            else -> {}
        }
        // isLoadMore makes the callback add the page to the list instead of replacing it.
        loadHistoryMessages(moreOption, isLoadMore = true, completion = completion)
    }

    /**
     * Fills the quote in place, then on Main appends the message at the end, starts its
     * supplemental fetches and emits OnReceiveNewMessage; unresolved quotes are retried
     * afterwards.
     */
    private suspend fun handleReceivedNewMessage(message: MessageInfo) {
        val messagesNeedingQuoteRetry = fillQuoteInfoLocally(listOf(message))
        withContext(Dispatchers.Main) {
            _messageList.update { oldList -> oldList + message }
            fetchMessageSupplementalData(listOf(message))
            sendMessageEvent(MessageEvent.OnReceiveNewMessage(message))
        }
        fillQuoteInfoFromStorageOrCloud(messagesNeedingQuoteRetry)
    }

    /**
     * This field holds the listener; the SDK is given msgListenerWrapper. Every handler except
     * onGroupMessagePinned returns early unless the list type is HISTORY.
     */
    @Volatile
    private var msgListener = object : V2TIMAdvancedMsgListener() {
        override fun onRecvNewMessage(msg: V2TIMMessage) {
            if (currentMessageListType != MessageListType.HISTORY) return
            if (!msg.belongsToConversation(conversationID)) return
            val newMessage = ChatUtil.convertToUIMessage(msg)
            // With newer pages still unloaded, the list's end is not the newest message, so the
            // message is only announced through the event flow and not appended.
            if (_hasNewerMessages.value) {
                sendMessageEvent(MessageEvent.OnReceiveNewMessage(newMessage))
                return
            }
            // Queued for the single consumer, which appends arrivals one by one in order and away
            // from the SDK callback.
            newMessageChannel.trySend(newMessage)
        }

        override fun onRecvMessageModified(msg: V2TIMMessage) {
            if (currentMessageListType != MessageListType.HISTORY) return
            if (!msg.belongsToConversation(conversationID)) return

            _messageList.update { oldList ->
                oldList.map { originalMessage ->
                    var newMessage = originalMessage
                    if (originalMessage.msgID == msg.msgID) {
                        // The converted message replaces the old one but keeps the quote, pin,
                        // receipt, extension and reaction data that were filled into the list
                        // entry, instead of what the conversion produces.
                        newMessage = ChatUtil.convertToUIMessage(msg).copy(
                            quoteInfo = originalMessage.quoteInfo,
                            isPinned = originalMessage.isPinned,
                            readReceiptInfo = originalMessage.readReceiptInfo,
                            extensionList = originalMessage.extensionList,
                            reactionList = originalMessage.reactionList
                        )
                    }
                    newMessage
                }
            }
        }

        // No conversation check is made: any list holding this msgID marks it revoked. The
        // operator is converted to a UserProfile when present.
        override fun onRecvMessageRevoked(msgID: String?, operateUser: V2TIMUserFullInfo?, reason: String?) {
            if (currentMessageListType != MessageListType.HISTORY) return
            msgID?.let {
                revokeMessageInCurrentList(it, operateUser?.let { user -> ChatUtil.convertToUserProfile(user) }, reason)
            }
        }

        // Replaces the matching message's whole extension list with the given set.
        override fun onRecvMessageExtensionsChanged(msgID: String, extensions: List<V2TIMMessageExtension>) {
            if (currentMessageListType != MessageListType.HISTORY) return
            _messageList.update { oldList ->
                oldList.map { originalMessage ->
                    var newMessage = originalMessage
                    if (originalMessage.msgID == msgID) {
                        newMessage = newMessage.copy(
                            extensionList = ChatUtil.convertToMessageExtensions(extensions)
                        )
                    }
                    newMessage
                }
            }
        }

        // Removes only the listed keys; all other extensions of the message stay.
        override fun onRecvMessageExtensionsDeleted(msgID: String, extensionKeys: List<String>) {
            if (currentMessageListType != MessageListType.HISTORY) return
            _messageList.update { oldList ->
                oldList.map { originalMessage ->
                    var newMessage = originalMessage
                    if (originalMessage.msgID == msgID) {
                        newMessage = newMessage.copy(
                            extensionList = originalMessage.extensionList.filterNot { it.extensionKey in extensionKeys }
                        )
                    }
                    newMessage
                }
            }
        }

        // Changes are merged into the existing reactions by mergeReactions. Entries without a
        // messageID are dropped, and an empty map returns before the list is touched.
        override fun onRecvMessageReactionsChanged(changedList: List<V2TIMMessageReactionChangeInfo>) {
            if (currentMessageListType != MessageListType.HISTORY) return
            val changeMap = changedList.mapNotNull { changeInfo ->
                changeInfo.messageID?.let { it to changeInfo }
            }.toMap()

            if (changeMap.isEmpty()) return

            _messageList.update { oldList ->
                oldList.map { originalMessage ->
                    var newMessage = originalMessage
                    changeMap[originalMessage.msgID]?.let { changeInfo ->
                        val changedReactions = ChatUtil.convertToMessageReactions(changeInfo.reactionList)
                        newMessage = newMessage.copy(
                            reactionList = mergeReactions(originalMessage.reactionList, changedReactions)
                        )
                    }
                    newMessage
                }
            }
        }

        // Each receipt replaces readReceiptInfo of the matching message outright; receipts without
        // a msgID are ignored.
        override fun onRecvMessageReadReceipts(receiptList: List<V2TIMMessageReceipt>) {
            if (currentMessageListType != MessageListType.HISTORY) return
            val receiptMap = receiptList.mapNotNull { receipt ->
                receipt.msgID?.let { it to receipt }
            }.toMap()

            if (receiptMap.isEmpty()) return

            _messageList.update { oldList ->
                oldList.map { originalMessage ->
                    var newMessage = originalMessage
                    receiptMap[originalMessage.msgID]?.let { receipt ->
                        newMessage = originalMessage.copy(
                            readReceiptInfo = ChatUtil.convertToMessageReceipt(receipt)
                        )
                    }
                    newMessage
                }
            }
        }

        // Not gated on the list type. Changes for another group are ignored and a null message or
        // msgID ends the call; the raw message is passed on so that a newly pinned message found
        // in neither list can still be added.
        override fun onGroupMessagePinned(
            groupID: String?, message: V2TIMMessage?, isPinned: Boolean, opUser: V2TIMGroupMemberInfo?
        ) {
            if (groupID != ChatUtil.getGroupID(conversationID)) {
                return
            }
            val msgID = message?.msgID ?: return
            updatePinnedState(msgID, isPinned, message)
        }
    }

    /**
     * The SDK gets this wrapper instead of msgListener itself; init registers it.
     */
    private val msgListenerWrapper = WeakAdvancedMsgListenerWrapper(msgListener)

    /**
     * Routes each notification name to its handler. Data that is not a string-keyed map becomes
     * null, which each map handler ignores; the two media download events cast the data to their
     * own types instead.
     */
    @Volatile
    private var observer = object : Observer {
        override fun onNotification(name: String, data: Any) {
            @Suppress("UNCHECKED_CAST")
            val dataMap: Map<String, Any>? = data as? Map<String, Any>
            when (name) {
                "onMessageSendBegin" -> onMessageSendBegin(dataMap)
                "onMessageSendProgress" -> onMessageSendProgress(dataMap)
                "onMessageSendSuccess" -> onMessageSendSuccess(dataMap)
                "onMessageSendFailed" -> onMessageSendFailed(dataMap)
                "onMessageInserted" -> onMessageInserted(dataMap)
                "message_delete" -> onMessageDeleted(dataMap)
                "message_revoke" -> onMessageRevoked(dataMap)
                "onChatHistoryMessageCleared", "onConversationHistoryMessageCleared" -> onChatHistoryCleared(dataMap)
                "message_pin" -> onMessagePinnedChanged(dataMap)
                "message_translate" -> onMessageTranslated(dataMap)
                "voice_convert_to_text" -> onVoiceConverted(dataMap)
                "message_media_download" -> (data as? MessageMediaDownloadEventData)?.let { onMessageMediaDownload(it) }
                "message_media_download_progress" -> (data as? MessageMediaDownloadProgressEventData)?.let { onMessageMediaDownloadProgress(it) }
            }
        }
    }

    /**
     * The channel consumer loops for as long as ioScope lives, or until the channel is closed.
     * After it is launched, the observers and then the SDK listener are registered.
     */
    init {
        ioScope.launch {
            for (newMessage in newMessageChannel) {
                handleReceivedNewMessage(newMessage)
            }
        }
        registerNotificationObservers()
        V2TIMManager.getMessageManager().addAdvancedMsgListener(msgListenerWrapper)
    }

    /**
     * Register notification observers
     */
    private fun registerNotificationObservers() {
        // The same observer is registered under fourteen names, the same names its dispatch
        // handles.
        NotificationCenter.addObserver("onMessageSendBegin", observer)
        NotificationCenter.addObserver("onMessageSendProgress", observer)
        NotificationCenter.addObserver("onMessageSendSuccess", observer)
        NotificationCenter.addObserver("onMessageSendFailed", observer)
        NotificationCenter.addObserver("onMessageInserted", observer)
        NotificationCenter.addObserver("message_delete", observer)
        NotificationCenter.addObserver("message_revoke", observer)
        NotificationCenter.addObserver("onChatHistoryMessageCleared", observer)
        NotificationCenter.addObserver("message_pin", observer)
        NotificationCenter.addObserver("message_translate", observer)
        NotificationCenter.addObserver("voice_convert_to_text", observer)
        NotificationCenter.addObserver("message_media_download", observer)
        NotificationCenter.addObserver("message_media_download_progress", observer)
        NotificationCenter.addObserver("onConversationHistoryMessageCleared", observer)
    }

    /**
     * Fetch read receipts, extensions and reactions of the messages
     */
    internal fun fetchMessageSupplementalData(messages: List<MessageInfo>) {
        // Read receipts are fetched only for messages that need them, extensions only where
        // enabled, and reactions for every message with a rawMessage. Groups that come out empty
        // skip the SDK.
        val receiptMessages = messages.filter { message ->
            message.needReadReceipt && message.rawMessage != null
        }
        val extensionEnabledMessages = messages.filter { message ->
            message.isExtensionEnabled && message.rawMessage != null
        }
        val reactionEligibleMessages = messages.filter { message ->
            message.rawMessage != null
        }

        if (receiptMessages.isNotEmpty()) {
            fetchMessageReadReceiptsInternal(receiptMessages)
        }
        if (extensionEnabledMessages.isNotEmpty()) {
            fetchMessageExtensionsInternal(extensionEnabledMessages)
        }
        if (reactionEligibleMessages.isNotEmpty()) {
            fetchMessageReactionsInternal(reactionEligibleMessages)
        }
    }

    /**
     * One SDK call per message. Each success replaces that message's extension list in the current
     * state by msgID; a failure is printed and leaves the list unchanged.
     */
    private fun fetchMessageExtensionsInternal(messages: List<MessageInfo>) {
        for (message in messages) {
            val rawMessage = message.rawMessage ?: continue
            V2TIMManager.getMessageManager().getMessageExtensions(
                rawMessage, object : V2TIMValueCallback<List<V2TIMMessageExtension>> {
                    override fun onError(code: Int, desc: String?) {
                        println("[MessageListStore] Failed to get message extensions: code=$code, desc=${desc ?: ""}")
                    }

                    override fun onSuccess(extensions: List<V2TIMMessageExtension>?) {
                        _messageList.update { oldList ->
                            oldList.map { messageInfo ->
                                if (messageInfo.msgID == message.msgID) {
                                    messageInfo.copy(extensionList = ChatUtil.convertToMessageExtensions(extensions.orEmpty()))
                                } else messageInfo
                            }
                        }
                    }
                })
        }
    }

    /**
     * All eligible messages go in one request; an empty set returns without a call.
     */
    private fun fetchMessageReactionsInternal(messages: List<MessageInfo>) {
        val rawMessages = messages.mapNotNull { it.rawMessage }
        if (rawMessages.isEmpty()) return

        V2TIMManager.getMessageManager().getMessageReactions(
            rawMessages, 10,
            object : V2TIMValueCallback<List<V2TIMMessageReactionResult>> {
                override fun onError(code: Int, desc: String?) {
                    println("[MessageListStore] Failed to get message reactions: code=$code, desc=${desc ?: ""}")
                }

                override fun onSuccess(results: List<V2TIMMessageReactionResult>?) {
                    // Only results with resultCode 0 are used, so a message whose lookup failed
                    // keeps its reactions; the others get their reaction list replaced, not
                    // merged.
                    val reactionResultMap = results.orEmpty()
                        .filter { it.resultCode == 0 }
                        .associate { result ->
                            result.messageID to ChatUtil.convertToMessageReactions(result.reactionList.orEmpty())
                        }

                    if (reactionResultMap.isEmpty()) {
                        return
                    }

                    _messageList.update { oldList ->
                        oldList.map { messageInfo ->
                            val reactions = reactionResultMap[messageInfo.msgID] ?: return@map messageInfo
                            messageInfo.copy(reactionList = reactions)
                        }
                    }
                }
            })
    }

    /**
     * One batched request; each receipt returned replaces readReceiptInfo of the message with the
     * same msgID, and errors are only printed.
     */
    private fun fetchMessageReadReceiptsInternal(messages: List<MessageInfo>) {
        val rawMessages = messages.mapNotNull { it.rawMessage }
        if (rawMessages.isEmpty()) return

        V2TIMManager.getMessageManager().getMessageReadReceipts(
            rawMessages, object : V2TIMValueCallback<List<V2TIMMessageReceipt>> {
                override fun onError(code: Int, desc: String?) {
                    println("[MessageListStore] Failed to get message read receipts: code=$code, desc=${desc ?: ""}")
                }

                override fun onSuccess(v2Receipts: List<V2TIMMessageReceipt>?) {
                    val receiptMap = v2Receipts.orEmpty().mapNotNull { v2Receipt ->
                        v2Receipt.msgID?.let { it to v2Receipt }
                    }.toMap()

                    if (receiptMap.isEmpty()) {
                        return
                    }

                    _messageList.update { oldList ->
                        oldList.map { messageInfo ->
                            val receipt = receiptMap[messageInfo.msgID] ?: return@map messageInfo
                            messageInfo.copy(readReceiptInfo = ChatUtil.convertToMessageReceipt(receipt))
                        }
                    }
                }
            })
    }

    /**
     * tryEmit on the DROP_OLDEST buffer never fails; an event emitted while no one is collecting
     * is lost, because the flow keeps no replay.
     */
    private fun sendMessageEvent(event: MessageEvent) {
        _messageEventFlow.tryEmit(event)
    }

    /**
     * Sets isPinned on the matching list entry, then rebuilds the pinned list. For a pin the entry
     * is taken from the updated list entry, then the pinned list's own copy, then the converted
     * rawMessage; if none exists, the pinned list stays unchanged. The entry is removed and added
     * at the end, so a repeated pin moves it last without duplicating it, and an unpin just
     * removes it.
     */
    private fun updatePinnedState(messageID: String, isPinned: Boolean, rawMessage: V2TIMMessage? = null) {
        val updatedMessage = _messageList.updateAndGet { oldList ->
            oldList.map { messageInfo ->
                if (messageInfo.msgID == messageID) {
                    messageInfo.copy(isPinned = isPinned)
                } else {
                    messageInfo
                }
            }
        }.firstOrNull { it.msgID == messageID && it.isPinned }

        _pinnedMessageList.update { oldList ->
            if (isPinned) {
                val newMessage = updatedMessage?.copy(isPinned = true)
                    ?: oldList.find { it.msgID == messageID }?.copy(isPinned = true)
                    ?: rawMessage?.let { ChatUtil.convertToUIMessage(it).copy(isPinned = true) }
                    ?: return@update oldList
                oldList.filterNot { it.msgID == messageID }.plus(newMessage)
            } else {
                oldList.filterNot { it.msgID == messageID }
            }
        }
    }

    /**
     * Keyed by reactionID: a changed reaction replaces the existing one, and a totalUserCount of 0
     * removes it. Example: existing {a: 2, b: 1} with changes {b: 0, c: 1} gives {a: 2, c: 1}.
     * Replaced reactions keep their position; new ones go at the end.
     */
    private fun mergeReactions(
        existingReactions: List<MessageReaction>,
        changedReactions: List<MessageReaction>
    ): List<MessageReaction> {
        val mergedReactions = existingReactions
            .associateBy { it.reactionID }
            .toMutableMap()

        changedReactions.forEach { changedReaction ->
            if (changedReaction.totalUserCount == 0) {
                mergedReactions.remove(changedReaction.reactionID)
            } else {
                mergedReactions[changedReaction.reactionID] = changedReaction
            }
        }

        return mergedReactions.values.toList()
    }

    /**
     * Sets the given status on every quote that points at one of the IDs, copying a message only
     * when the status actually differs; an empty ID set returns the list unchanged.
     */
    private fun updateQuotedStatus(
        messageList: List<MessageInfo>, quotedMessageIDs: Set<String>, status: MessageStatus
    ): List<MessageInfo> {
        if (quotedMessageIDs.isEmpty()) return messageList
        return messageList.map { messageInfo ->
            val quoteInfo = messageInfo.quoteInfo
            if (quoteInfo != null && quotedMessageIDs.contains(quoteInfo.msgID)) {
                if (quoteInfo.status != status) {
                    messageInfo.copy(quoteInfo = quoteInfo.copy(status = status))
                } else messageInfo
            } else messageInfo
        }
    }

    /**
     * A message that is already REVOKED is left as it is. A known revoker is written with the
     * caller's reason; without one, ChatUtil.applyRevokeInfo fills the details from the raw
     * message. Quotes of the revoked message switch to REVOKED in the same update.
     */
    private fun revokeMessageInCurrentList(messageID: String, revokerInfo: UserProfile?, reason: String?) {
        _messageList.update { oldList ->
            val mapped = oldList.map { messageInfo ->
                if (messageInfo.msgID == messageID && messageInfo.status != MessageStatus.REVOKED) {
                    val updatedMessage = messageInfo.copy(status = MessageStatus.REVOKED)
                    if (revokerInfo != null) {
                        updatedMessage.revokerInfo = revokerInfo
                        updatedMessage.revokeReason = reason
                    } else {
                        messageInfo.rawMessage?.let { ChatUtil.applyRevokeInfo(updatedMessage, it, null, reason) }
                    }
                    updatedMessage
                } else messageInfo
            }
            updateQuotedStatus(mapped, setOf(messageID), MessageStatus.REVOKED)
        }
    }

    /**
     * The message whose send has started goes to the end of the list. Any entry with the same
     * msgID is dropped first, so a resend replaces it instead of duplicating it. If the quoted
     * message is already in the list, the quote is filled from it right away.
     */
    private fun onMessageSendBegin(data: Map<String, Any>?) {
        if (currentMessageListType != MessageListType.HISTORY) return
        val dataMap = data ?: return
        val convID = dataMap["conversationID"] as? String ?: return
        val newMessage = dataMap["message"] as? MessageInfo ?: return
        if (convID != conversationID) return
        _messageList.update { oldList ->
            val quoteInfo = newMessage.quoteInfo
            val quotedMessageID = quoteInfo?.msgID?.takeIf { it.isNotEmpty() }
            val localQuotedMessage = quotedMessageID?.let { targetID ->
                oldList.firstOrNull { it.msgID == targetID }
            }
            val messageToAdd = if (localQuotedMessage != null && quoteInfo != null) {
                newMessage.copy(quoteInfo = buildFullQuoteInfo(localQuotedMessage, quoteInfo))
            } else newMessage
            oldList.filter { it.msgID != newMessage.msgID } + messageToAdd
        }
    }

    /**
     * Only the matching entry changes; a missing or mistyped field ends the call silently.
     */
    private fun onMessageSendProgress(data: Map<String, Any>?) {
        if (currentMessageListType != MessageListType.HISTORY) return
        val dataMap = data ?: return
        val convID = dataMap["conversationID"] as? String ?: return
        val messageID = dataMap["messageID"] as? String ?: return
        val progress = dataMap["progress"] as? Int ?: return
        if (convID != conversationID) return
        _messageList.update { oldList ->
            oldList.map { messageInfo ->
                if (messageInfo.msgID == messageID) messageInfo.copy(progress = progress)
                else messageInfo
            }
        }
    }

    /**
     * If the notification carries a message, that message replaces the entry. It keeps the entry's
     * receipt, extension and reaction data, and also the entry's quote when that quote already has
     * a payload. Without a message only the status changes. Afterwards the quote is filled again
     * from the quoted message if it is in the list.
     */
    private fun updateSentMessage(data: Map<String, Any>?, status: MessageStatus) {
        if (currentMessageListType != MessageListType.HISTORY) return
        val dataMap = data ?: return
        val convID = dataMap["conversationID"] as? String ?: return
        val messageID = dataMap["messageID"] as? String ?: return
        if (convID != conversationID) return
        val sentMessage = dataMap["message"] as? MessageInfo
        _messageList.update { oldList ->
            oldList.map { messageInfo ->
                if (messageInfo.msgID != messageID) return@map messageInfo
                val updated = if (sentMessage != null) {
                    val existingQuoteInfo = messageInfo.quoteInfo
                    val quoteInfoToUse = if (existingQuoteInfo?.messagePayload != null) {
                        existingQuoteInfo
                    } else {
                        sentMessage.quoteInfo
                    }
                    sentMessage.copy(
                        quoteInfo = quoteInfoToUse,
                        readReceiptInfo = messageInfo.readReceiptInfo,
                        extensionList = messageInfo.extensionList,
                        reactionList = messageInfo.reactionList
                    )
                } else {
                    messageInfo.copy(status = status)
                }

                val quoteInfo = updated.quoteInfo
                val quotedMessageID = quoteInfo?.msgID?.takeIf { it.isNotEmpty() } ?: return@map updated
                val localQuotedMessage = oldList.firstOrNull { it.msgID == quotedMessageID }
                if (localQuotedMessage != null && quoteInfo != null) {
                    updated.copy(quoteInfo = buildFullQuoteInfo(localQuotedMessage, quoteInfo))
                } else updated
            }
        }
    }

    private fun onMessageSendSuccess(data: Map<String, Any>?) {
        updateSentMessage(data, MessageStatus.SEND_SUCCESS)
    }

    private fun onMessageSendFailed(data: Map<String, Any>?) {
        updateSentMessage(data, MessageStatus.SEND_FAIL)
    }

    /**
     * Inserted messages skip the channel and go straight to handleReceivedNewMessage in a new
     * coroutine; they are appended whatever the newer-page flag says.
     */
    private fun onMessageInserted(data: Map<String, Any>?) {
        if (currentMessageListType != MessageListType.HISTORY) return

        val dataMap = data ?: return
        val convID = dataMap["conversationID"] as? String ?: return
        val message = dataMap["message"] as? MessageInfo ?: return

        if (convID != conversationID) return

        ioScope.launch { handleReceivedNewMessage(message) }
    }

    /**
     * The local conversationID shadows the field, hence this.conversationID in the check. Both
     * lists are emptied, while the paging flags and the stored option stay as they are.
     */
    private fun onChatHistoryCleared(data: Map<String, Any>?) {
        if (currentMessageListType != MessageListType.HISTORY) return
        val dataMap = data ?: return
        val conversationID = dataMap["conversationID"] as? String ?: return
        if (conversationID == this.conversationID) {
            _messageList.value = emptyList()
            _pinnedMessageList.value = emptyList()
        }
    }

    /**
     * No conversation filter: deleteMessagesById works on both lists, and the flows are written
     * only when it reports a change.
     */
    private fun onMessageDeleted(data: Map<String, Any>?) {
        if (currentMessageListType != MessageListType.HISTORY) return
        val dataMap = data ?: return
        @Suppress("UNCHECKED_CAST")
        val messageIDList = dataMap["messageIDList"] as? List<String> ?: return
        if (messageIDList.isEmpty()) return

        val result = deleteMessagesById(
            _messageList.value,
            _pinnedMessageList.value,
            messageIDList
        )
        if (!result.changed) return

        _messageList.value = result.messageList
        _pinnedMessageList.value = result.pinnedMessageList
    }

    /**
     * No conversation check; the revoker recorded is the currently logged-in user from LoginStore,
     * and no reason is given.
     */
    private fun onMessageRevoked(data: Map<String, Any>?) {
        if (currentMessageListType != MessageListType.HISTORY) return
        val dataMap = data ?: return
        val messageID = dataMap["messageID"] as? String ?: return
        val revokerInfo = LoginStore.shared.loginState.loginUserInfo.value
        revokeMessageInCurrentList(messageID, revokerInfo, null)
    }

    /**
     * A finished download swaps in the new payload and sets the progress to 100.
     */
    private fun onMessageMediaDownload(data: MessageMediaDownloadEventData) {
        if (currentMessageListType != MessageListType.HISTORY) return
        if (data.messageID.isEmpty()) return
        _messageList.update { oldList ->
            oldList.map { message ->
                if (message.msgID == data.messageID) {
                    message.copy(
                        messagePayload = data.messagePayload,
                        downloadMediaProgress = 100
                    )
                } else message
            }
        }
    }

    /**
     * Returning the same list when the message is absent or its progress is unchanged avoids an
     * emission; otherwise only that index is replaced. Example: progress 40 arriving twice updates
     * the list once.
     */
    private fun onMessageMediaDownloadProgress(data: MessageMediaDownloadProgressEventData) {
        if (currentMessageListType != MessageListType.HISTORY) return
        if (data.messageID.isEmpty()) return
        _messageList.update { oldList ->
            val idx = oldList.indexOfFirst { it.msgID == data.messageID }
            if (idx == -1) return@update oldList
            val msg = oldList[idx]
            if (msg.downloadMediaProgress == data.downloadMediaProgress) return@update oldList
            val newList = oldList.toMutableList()
            newList[idx] = msg.copy(downloadMediaProgress = data.downloadMediaProgress)
            newList
        }
    }

    /**
     * Not gated on the list type. A notification without a groupID is accepted for any
     * conversation, while one naming a different group is ignored.
     */
    private fun onMessagePinnedChanged(data: Map<String, Any>?) {
        val dataMap = data ?: return
        val groupID = dataMap["groupID"] as? String
        if (!groupID.isNullOrEmpty() && groupID != ChatUtil.getGroupID(conversationID)) return

        val messageID = dataMap["messageID"] as? String ?: return
        val isPinned = dataMap["isPinned"] as? Boolean ?: return
        updatePinnedState(messageID, isPinned)
    }

    /**
     * New translations are merged into the existing per-language map and translateLanguage becomes
     * targetLanguage. Example: existing {en: "hi"} plus {fr: "salut"} gives both entries. The raw
     * message's local data stores targetLanguage and this notification's map as JSON.
     */
    private fun onMessageTranslated(data: Map<String, Any>?) {
        if (currentMessageListType != MessageListType.HISTORY) return
        val dataMap = data ?: return
        val messageID = dataMap["messageID"] as? String ?: return
        val targetLanguage = dataMap["targetLanguage"] as? String ?: return
        @Suppress("UNCHECKED_CAST")
        val translatedTextMap = dataMap["translatedTextMap"] as? Map<String, String> ?: return

        _messageList.update { oldList ->
            oldList.map { messageInfo ->
                if (messageInfo.msgID == messageID) {
                    val payload = messageInfo.messagePayload as? TextMessagePayload
                    val existingMap = payload?.translatedText ?: emptyMap()
                    val mergedTranslatedText = mutableMapOf<String, String>().apply {
                        putAll(existingMap)
                        translatedTextMap.forEach { (lang, text) -> put(lang, text) }
                    }
                    val updatedPayload = payload?.copy(
                        translatedText = mergedTranslatedText,
                        translateLanguage = targetLanguage
                    )
                    val updatedMessage = messageInfo.copy(messagePayload = updatedPayload)
                    persistLocalCustomData(updatedMessage) {
                        put("targetLanguage", targetLanguage)
                        put("translatedText", JSONObject(translatedTextMap))
                    }
                    updatedMessage
                } else messageInfo
            }
        }
    }

    /**
     * The ASR text and its language are set on the audio payload; local custom data is written
     * only when the text is non-empty.
     */
    private fun onVoiceConverted(data: Map<String, Any>?) {
        if (currentMessageListType != MessageListType.HISTORY) return
        val dataMap = data ?: return
        val messageID = dataMap["messageID"] as? String ?: return
        val language = dataMap["language"] as? String ?: return
        val asrText = dataMap["asrText"] as? String ?: return

        _messageList.update { oldList ->
            oldList.map { messageInfo ->
                if (messageInfo.msgID == messageID) {
                    val payload = messageInfo.messagePayload as? AudioMessagePayload
                    val updatedPayload = payload?.copy(
                        asrText = asrText,
                        language = language
                    )
                    val updatedMessage = messageInfo.copy(messagePayload = updatedPayload)
                    if (asrText.isNotEmpty()) {
                        persistLocalCustomData(updatedMessage) {
                            put("asrText", asrText)
                        }
                    }
                    updatedMessage
                } else messageInfo
            }
        }
    }

    /**
     * Each call creates a MessageInputStoreImpl bound to the target conversation and hands it the
     * prepared message; the outcome returns through its completion.
     */
    private fun sendMessageToConversation(
        message: MessageInfo, conversationID: String, completion: CompletionHandler?
    ) {
        val inputStore = MessageInputStoreImpl(conversationID)
        inputStore.sendPreparedMessage(message, completion)
    }

    /**
     * Turns that completion into a suspend call; a failure resumes with an exception whose message
     * holds the code and description, which forwardSeparateMessages passes on.
     */
    internal suspend fun sendMessageToConversationSync(message: MessageInfo, conversationID: String) {
        suspendCancellableCoroutine<Unit> { continuation ->
            MessageInputStoreImpl(conversationID).sendPreparedMessage(message, object : CompletionHandler {
                override fun onSuccess() {
                    continuation.resume(Unit)
                }

                override fun onFailure(code: Int, desc: String) {
                    continuation.resumeWithException(Exception("code=$code, desc=$desc"))
                }
            })
        }
    }

    /**
     * Merges keys into the raw message's localCustomData JSON and does nothing without a
     * rawMessage. Missing or unparsable data starts from an empty object, which then replaces the
     * unparsable content; an exception before the write leaves the stored data as it was.
     */
    private fun persistLocalCustomData(message: MessageInfo, updater: JSONObject.() -> Unit) {
        val rawMessage = message.rawMessage ?: return
        try {
            val existing = rawMessage.localCustomData
                ?.let { runCatching { JSONObject(it) }.getOrNull() }
                ?: JSONObject()
            updater(existing)
            rawMessage.localCustomData = existing.toString()
        } catch (_: Exception) {
        }
    }
}
