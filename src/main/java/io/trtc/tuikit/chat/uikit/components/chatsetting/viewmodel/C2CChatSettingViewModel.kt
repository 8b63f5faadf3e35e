/*
 * Backs the one-to-one settings page by holding the peer's contact and the conversation in two
 * private state flows. It exposes read-only flows derived from them, plus the contact store's
 * block list and the background store's entry for this conversation. load() fills that state
 * through callbacks, and until one succeeds the derived flows show empty strings or false.
 * Do-not-disturb and pin write the new conversation value first and put the old one back if the
 * store call fails, while a remark changes local state only after success. Failed loads are
 * dropped silently and leave the previous value in place.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.contact.ContactInfo
import io.trtc.tuikit.atomicxcore.api.contact.ContactStore
import io.trtc.tuikit.atomicxcore.api.contact.GetContactInfoCompletionHandler
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationInfo
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationListStore
import io.trtc.tuikit.atomicxcore.api.conversation.GetConversationInfoCompletionHandler
import io.trtc.tuikit.atomicxcore.api.conversation.ReceiveMessageOption
import io.trtc.tuikit.chat.uikit.components.contactlist.utils.UnblockedContactState
import io.trtc.tuikit.chat.uikit.components.messagelist.background.MmkvChatBackgroundStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

/**
 * State and actions of the one-to-one chat settings page: the peer's profile and remark, the block
 * list, do-not-disturb, pin, chat background, clearing the history and deleting the friend.
 */
class C2CChatSettingViewModel(
    val userID: String,
    private val backgroundStore: MmkvChatBackgroundStore,
    private val contactStore: ContactStore = ContactStore.shared,
    private val conversationStore: ConversationListStore = ConversationListStore.create(),
) {
    /**
     * Uses the same "c2c_" prefix that ConversationIDUtil.fromUser builds, so user "u1" gives
     * "c2c_u1". The background, mute, pin and clear calls all key on this ID.
     */
    val conversationID = "c2c_$userID"
    private val contact = MutableStateFlow<ContactInfo?>(null)
    private val conversation = MutableStateFlow<ConversationInfo?>(null)
    private val loading = MutableStateFlow(false)

    val nickname: Flow<String> = contact.map { it?.nickname ?: "" }
    val avatar: Flow<String> = contact.map { it?.avatarURL ?: "" }
    val friendRemark: Flow<String> = contact.map { it?.friendRemark ?: "" }
    val aboutMe: Flow<String> = contact.map { it?.aboutMe ?: "" }
    /**
     * Read from the store's block list rather than from contact, so a block or unblock made
     * anywhere through the same store also flips this flag.
     */
    val isInBlacklist: Flow<Boolean> = contactStore.state.blackList.map { list -> list.any { it.userID == userID } }
    val isLoading: Flow<Boolean> = loading
    val isNotDisturb: Flow<Boolean> = ReceiveOptionMutedFlow(conversation)
    val isPinned: Flow<Boolean> = PinnedFlow(conversation)
    val chatBackgroundImageUri: Flow<String?> = backgroundStore.observeBackground(conversationID)

    /** Fetches the peer's profile, the block list and the conversation. */
    fun load() {
        loadContact(null)
        contactStore.loadBlackList(null)
        loadConversation()
    }

    private fun loadContact(then: ((ContactInfo) -> Unit)?) {
        contactStore.getContactInfo(listOf(userID), object : GetContactInfoCompletionHandler {
            override fun onSuccess(contactInfoList: List<ContactInfo>) {
                // The store may answer with other users or with none. Only this peer's entry is
                // taken, and with no match neither the state nor then is touched.
                val info = contactInfoList.firstOrNull { it.userID == userID } ?: return
                contact.value = info
                then?.invoke(info)
            }

            override fun onFailure(code: Int, desc: String) {}
        })
    }

    private fun loadConversation() {
        conversationStore.getConversationInfo(conversationID, object : GetConversationInfoCompletionHandler {
            override fun onSuccess(conversationInfo: ConversationInfo) {
                conversation.value = conversationInfo
            }

            override fun onFailure(code: Int, desc: String) {}
        })
    }

    fun setFriendRemark(remark: String) {
        contactStore.setFriendRemark(userID, remark, CallbackCompletionHandler({
            // If the contact has not loaded yet, contact stays null and the new remark does not
            // show locally until the next load.
            contact.value = contact.value?.copy(friendRemark = remark)
        }, null))
    }

    /**
     * Blocks or unblocks the peer, then refreshes the block list. A failed change reports its
     * description, a failed refresh reports itself, and a finished unblock reports whether the peer
     * is still a friend.
     */
    fun setBlacklist(
        enabled: Boolean,
        onFailure: (String) -> Unit,
        onRefreshFailed: () -> Unit,
        onUnblocked: (ContactInfo, UnblockedContactState) -> Unit,
    ) {
        // Stays true across both the block change and the list refresh. Each of the three end
        // paths below sets it back to false.
        loading.value = true
        val refresh = CallbackCompletionHandler({
            contactStore.loadBlackList(CallbackCompletionHandler({
                loading.value = false
                // Only an unblock reloads the contact, to read isFriend, and onUnblocked runs only
                // if that reload finds the peer.
                if (!enabled) {
                    loadContact { info ->
                        onUnblocked(info, if (info.isFriend) UnblockedContactState.STILL_FRIEND else UnblockedContactState.NOT_FRIEND)
                    }
                }
            }, { _, _ ->
                loading.value = false
                onRefreshFailed()
            }))
        }, { _, desc ->
            loading.value = false
            onFailure(desc)
        })
        // Both directions share refresh, so success in either leads to the same block-list reload.
        if (enabled) contactStore.addToBlacklist(userID, refresh) else contactStore.removeFromBlacklist(userID, refresh)
    }

    fun setNotDisturb(enabled: Boolean) {
        val option = if (enabled) ReceiveMessageOption.NOT_NOTIFY else ReceiveMessageOption.RECEIVE
        val before = conversation.value
        // Writes the new value before the server answers. With no conversation loaded yet, before
        // is null, the local write is skipped and the value appears only after the reload.
        conversation.value = before?.let(DoNotDisturbUpdate(option))
        // On success the conversation is fetched again so the state matches the store. On failure
        // the saved value is written back.
        conversationStore.muteConversation(conversationID, enabled, CallbackCompletionHandler({ loadConversation() }, { _, _ ->
            conversation.value = before
        }))
    }

    fun setPinned(pinned: Boolean) {
        val before = conversation.value
        // Same early write and restore-on-failure as setNotDisturb, here for the pinned flag.
        conversation.value = before?.let(PinChatUpdate(pinned))
        conversationStore.pinConversation(conversationID, pinned, CallbackCompletionHandler({ loadConversation() }, { _, _ ->
            conversation.value = before
        }))
    }

    fun clearChatHistory() {
        // No completion handler is passed, so the caller never learns the outcome.
        conversationStore.clearConversationMessages(conversationID, null)
    }

    fun deleteFriend(onSuccess: () -> Unit, onFailure: (Int, String) -> Unit) {
        contactStore.deleteFriend(userID, CallbackCompletionHandler(onSuccess, onFailure))
    }

    fun setChatBackground(url: String) {
        backgroundStore.setBackground(conversationID, url)
    }

    fun clearChatBackground() {
        backgroundStore.clearBackground(conversationID)
    }
}
