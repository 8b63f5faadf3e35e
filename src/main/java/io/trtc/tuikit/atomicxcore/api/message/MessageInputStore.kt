/*
 * Sends, or stores locally, messages in the one conversation whose ID create was given.
 * insertLocalMessage takes an optional sender ID instead of send options.
 */
package io.trtc.tuikit.atomicxcore.api.message

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.impl.message.MessageInputStoreImpl

/** Sends messages into one conversation, or stores them there locally. */
abstract class MessageInputStore {
    companion object {
        /**
         * JvmStatic so Java can call MessageInputStore.create directly.
         */
        @JvmStatic
        fun create(conversationID: String): MessageInputStore = MessageInputStoreImpl(conversationID)
    }

    abstract fun sendMessage(payload: SendMessagePayload, option: SendMessageOption?, completion: CompletionHandler? = null)

    abstract fun insertLocalMessage(payload: SendMessagePayload, sender: String?, completion: CompletionHandler? = null)
}
