/*
 * Handles a page of history messages from the IM SDK and merges it into the store's message list.
 * Messages are converted to UI form on the callback thread. A coroutine on the store's IO scope
 * then fills quote info and switches to the main thread to replace or extend the list, update the
 * has-more flag for the load direction and start the supplemental data fetch. On that thread it
 * also signals completion, and afterwards it loads the remaining quoted messages.
 */
package io.trtc.tuikit.atomicxcore.impl.message

import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMValueCallback
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.message.MessageLoadDirection
import io.trtc.tuikit.atomicxcore.api.message.MessageLoadOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoadHistoryMessagesCallback(
    private val option: MessageLoadOption,
    private val store: MessageListStoreImpl,
    private val completion: CompletionHandler?,
    private val isLoadMore: Boolean
) : V2TIMValueCallback<List<V2TIMMessage>> {
    override fun onSuccess(msgs: List<V2TIMMessage>) {
        // Older pages arrive newest-first, so reverse them into display order
        val messages = if (option.direction == MessageLoadDirection.OLDER) {
            val reversedList = msgs.reversed()
            store.convertToUIMessageList(reversedList)
        } else {
            store.convertToUIMessageList(msgs)
        }

        // Fill quote info on the IO scope, then update state on the main thread
        store.ioScope.launch {
            val messagesWithQuote = store.fillQuoteInfoLocally(messages)
            withContext(Dispatchers.Main) {
                // A first load replaces the list, while a load-more prepends older pages and
                // appends newer ones. The list receives messages, the converted page, not
                // messagesWithQuote.
                store._messageList.update { oldList ->
                    if (!isLoadMore) {
                        messages
                    } else if (option.direction == MessageLoadDirection.OLDER) {
                        messages + oldList
                    } else {
                        oldList + messages
                    }
                }
                if (option.direction == MessageLoadDirection.OLDER) {
                    // A full page means more may exist: with pageCount 20, receiving 20 keeps the
                    // flag true and receiving 12 clears it. The raw SDK list size is used.
                    store._hasOlderMessages.value = msgs.size >= option.pageCount
                }
                if (option.direction == MessageLoadDirection.NEWER) {
                    store._hasNewerMessages.value = msgs.size >= option.pageCount
                }
                store.fetchMessageSupplementalData(messages)
                // Completion fires before the quote lookup below runs, so quotes may still be
                // filling in after the caller is told of success.
                completion?.onSuccess()
            }
            // Load the quoted messages from local storage or the cloud
            store.fillQuoteInfoFromStorageOrCloud(messagesWithQuote)
        }
    }

    /**
     * Errors skip all state updates and only notify the completion.
     */
    override fun onError(code: Int, desc: String) {
        completion?.onFailure(code, desc)
    }
}
