/*
 * Sends one message to one conversation through the store after waiting delayTime milliseconds.
 */
package io.trtc.tuikit.atomicxcore.impl.message

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import kotlinx.coroutines.delay

internal class ForwardSeparateMessageDeferred(
    private val delayTime: Long,
    private val store: MessageListStoreImpl,
    private val messageInfo: MessageInfo,
    private val conversationID: String
) {
    suspend fun run(): Result<Unit> {
        delay(delayTime)
        // runCatching turns a thrown exception into a failed Result, so awaiting this task yields
        // a value instead of rethrowing.
        return runCatching {
            store.sendMessageToConversationSync(messageInfo, conversationID)
        }
    }
}
