/*
 * Declares the contact operations that the shared store implements, while its state exposes
 * friends, friend applications, the unread application count and the blacklist as flows. Each
 * operation reports through a CompletionHandler, and most take it as an optional last argument, so
 * Kotlin callers may leave it out and then get no result back.
 */
package io.trtc.tuikit.atomicxcore.api.contact

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.impl.contact.ContactStoreImpl

/**
 * Friends, friend applications and the blacklist of the signed-in user.
 */
abstract class ContactStore {
    /**
     * The instance is built on first access through lazy, whose default mode is synchronized.
     */
    companion object {
        /** The one store of the process; Java reads it as ContactStore.getShared(). */
        @JvmStatic
        val shared: ContactStore by lazy { ContactStoreImpl() }
    }

    abstract val state: ContactState

    abstract fun loadFriends(completion: CompletionHandler? = null)

    abstract fun loadFriendApplications(completion: CompletionHandler? = null)

    abstract fun loadBlackList(completion: CompletionHandler? = null)

    abstract fun addFriend(userID: String, remark: String?, addWording: String?, completion: CompletionHandler? = null)

    abstract fun deleteFriend(userID: String, completion: CompletionHandler? = null)

    abstract fun acceptFriendApplication(info: FriendApplicationInfo, completion: CompletionHandler? = null)

    abstract fun refuseFriendApplication(info: FriendApplicationInfo, completion: CompletionHandler? = null)

    abstract fun clearFriendApplicationUnreadCount(completion: CompletionHandler? = null)

    /**
     * Unlike the other operations, the handler here is required, because it is the only way the
     * contact list comes back.
     */
    abstract fun getContactInfo(userIDList: List<String>, completion: GetContactInfoCompletionHandler)

    abstract fun setFriendRemark(userID: String, remark: String, completion: CompletionHandler? = null)

    abstract fun addToBlacklist(userID: String, completion: CompletionHandler? = null)

    abstract fun removeFromBlacklist(userID: String, completion: CompletionHandler? = null)
}
