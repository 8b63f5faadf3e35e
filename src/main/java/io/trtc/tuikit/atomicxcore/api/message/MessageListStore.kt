/*
 * Holds the messages of the one conversation passed to create. loadMessages picks the list type,
 * start, direction and page size. loadOlderMessages and loadNewerMessages take no cursor or count,
 * so they continue from what loadMessages loaded. The hasOlderMessages and hasNewerMessages flags
 * in state tell a UI whether further pages exist.
 */
package io.trtc.tuikit.atomicxcore.api.message

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.impl.message.MessageListStoreImpl
import kotlinx.coroutines.flow.SharedFlow

/** Messages of one conversation, paged both ways, kept current from SDK events. */
abstract class MessageListStore {
    companion object {
        @JvmStatic
        fun create(conversationID: String): MessageListStore = MessageListStoreImpl(conversationID)
    }

    abstract val state: MessageListState

    /**
     * One-off events such as a received message, apart from the state snapshot.
     */
    abstract val messageEventFlow: SharedFlow<MessageEvent>

    abstract fun loadMessages(option: MessageLoadOption? = null, completion: CompletionHandler? = null)

    abstract fun loadOlderMessages(completion: CompletionHandler? = null)

    abstract fun loadNewerMessages(completion: CompletionHandler? = null)

    abstract fun sendMessageReadReceipts(messageList: List<MessageInfo>, completion: CompletionHandler? = null)

    abstract fun deleteMessages(messageList: List<MessageInfo>, completion: CompletionHandler? = null)

    /**
     * conversationID here is the destination, separate from the conversation this store was
     * created for.
     */
    abstract fun forwardMessages(
        messageList: List<MessageInfo>,
        option: ForwardMessageOption,
        conversationID: String,
        completion: CompletionHandler? = null
    )
}
