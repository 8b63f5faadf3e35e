package io.trtc.tuikit.atomicxcore.api.message

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.impl.message.MessageActionStoreImpl

/** Operations on one message: revoke, delete, pin, reactions, receipts, extensions, media, translation. */
abstract class MessageActionStore {
    companion object {
        @JvmStatic
        fun create(message: MessageInfo): MessageActionStore = MessageActionStoreImpl(message)
    }

    abstract val state: MessageActionState

    abstract fun loadReadMembers(count: Int, completion: CompletionHandler?)

    abstract fun loadUnreadMembers(count: Int, completion: CompletionHandler?)

    abstract fun loadMoreMembers(isRead: Boolean, completion: CompletionHandler?)

    abstract fun loadReactionUsers(reactionID: String, count: Int, completion: CompletionHandler?)

    abstract fun loadMoreReactionUsers(completion: CompletionHandler?)

    abstract fun addReaction(reactionID: String, completion: CompletionHandler?)

    abstract fun removeReaction(reactionID: String, completion: CompletionHandler?)

    abstract fun convertVoiceToText(language: String, completion: CompletionHandler?)

    abstract fun delete(completion: CompletionHandler?)

    abstract fun revoke(completion: CompletionHandler?)

    abstract fun pin(isPinned: Boolean, completion: CompletionHandler?)

    abstract fun setExtensions(extensions: List<MessageExtension>, completion: CompletionHandler?)

    abstract fun deleteExtensions(keys: List<String>?, completion: CompletionHandler?)

    abstract fun downloadMedia(quality: MediaQuality?, completion: CompletionHandler?)

    abstract fun downloadMergedMessageList(completion: MergedMessageListCompletionHandler)

    abstract fun translateText(
        sourceTextList: List<String>,
        sourceLanguage: String?,
        targetLanguage: String,
        completion: CompletionHandler?
    )
}
