/*
 * After a merged message list downloads, fills quote and reaction details into that list in place,
 * then hands the same list to the completion handler.
 */
package io.trtc.tuikit.atomicxcore.impl.message

import io.trtc.tuikit.atomicxcore.api.message.MergedMessageListCompletionHandler
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.downloadMergedMessageListOnSuccess(
    completion: MergedMessageListCompletionHandler,
    messageList: MutableList<MessageInfo>,
    impl: MessageActionStoreImpl
) {
    // Quote and reaction info are filled concurrently before reporting the list.
    val quoteTask = async {
        impl.fillQuoteInfoForMergedMessages(messageList)
    }
    val reactionTask = async {
        impl.fillReactionInfoForMergedMessages(messageList)
    }
    // Both tasks start before either await, so they overlap. A failure in either is rethrown here,
    // and the handler is then never called.
    quoteTask.await()
    reactionTask.await()
    completion.onSuccess(messageList)
}
