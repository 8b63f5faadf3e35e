/*
 * Acts on the single message passed to create, which builds the implementation around that
 * MessageInfo. Loaded members and reaction users land in state, not in the completion.
 * loadMoreMembers and loadMoreReactionUsers take no count or reaction ID, so they can only
 * continue a list that loadReadMembers, loadUnreadMembers or loadReactionUsers started; call one
 * of those first.
 */
package io.trtc.tuikit.atomicxcore.api.message

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.impl.message.MessageActionStoreImpl

/** Operations on one message: revoke, delete, pin, reactions, receipts, extensions, media, translation. */
abstract class MessageActionStore {
    companion object {
        /**
         * JvmStatic lets Java call MessageActionStore.create directly, without going through
         * Companion.
         */
        @JvmStatic
        fun create(message: MessageInfo): MessageActionStore = MessageActionStoreImpl(message)
    }

    abstract val state: MessageActionState

    /**
     * Every completion defaults to null for Kotlin callers; Java callers must pass it, since no
     * JvmOverloads is declared.
     */
    abstract fun loadReadMembers(count: Int, completion: CompletionHandler? = null)

    abstract fun loadUnreadMembers(count: Int, completion: CompletionHandler? = null)

    /**
     * isRead picks which list to extend: true the read members, false the unread ones.
     */
    abstract fun loadMoreMembers(isRead: Boolean, completion: CompletionHandler? = null)

    abstract fun loadReactionUsers(reactionID: String, count: Int, completion: CompletionHandler? = null)

    abstract fun loadMoreReactionUsers(completion: CompletionHandler? = null)

    abstract fun addReaction(reactionID: String, completion: CompletionHandler? = null)

    abstract fun removeReaction(reactionID: String, completion: CompletionHandler? = null)

    abstract fun convertVoiceToText(language: String, completion: CompletionHandler? = null)

    abstract fun delete(completion: CompletionHandler? = null)

    abstract fun revoke(completion: CompletionHandler? = null)

    abstract fun pin(isPinned: Boolean, completion: CompletionHandler? = null)

    abstract fun setExtensions(extensions: List<MessageExtension>, completion: CompletionHandler? = null)

    abstract fun deleteExtensions(keys: List<String>?, completion: CompletionHandler? = null)

    abstract fun downloadMedia(quality: MediaQuality?, completion: CompletionHandler? = null)

    /**
     * The only method whose handler is required, since its result comes back through that handler
     * rather than through state.
     */
    abstract fun downloadMergedMessageList(completion: MergedMessageListCompletionHandler)

    abstract fun translateText(
        sourceTextList: List<String>,
        sourceLanguage: String?,
        targetLanguage: String,
        completion: CompletionHandler? = null
    )
}
