/*
 * Keeps a paged conversation list from the IM SDK for one optional filter. loadConversations
 * resets the paging cursor and replaces the list, and loadMoreConversations appends the page that
 * starts at the stored nextSeq. SDK listener events merge conversations into the loaded list,
 * remove deleted ones and set the total unread count, so the state flows change on SDK callbacks
 * as well as on loads. Conversation actions go straight to the SDK through one callback adapter,
 * and some of them post a NotificationCenter event or trim the list on success.
 */
package io.trtc.tuikit.atomicxcore.impl.conversation

import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.imsdk.v2.V2TIMConversationListener
import com.tencent.imsdk.v2.V2TIMConversationOperationResult
import com.tencent.imsdk.v2.V2TIMConversationResult
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMValueCallback
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationInfo
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationListState
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationListStore
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationMarkType
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationType
import io.trtc.tuikit.atomicxcore.api.conversation.GetConversationInfoCompletionHandler
import io.trtc.tuikit.atomicxcore.api.conversation.ReceiveMessageOption
import io.trtc.tuikit.atomicxcore.impl.common.NotificationCenter
import io.trtc.tuikit.atomicxcore.impl.common.WeakConversationListenerWrapper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds one page-by-page view of the conversation list. SDK conversation events keep loaded
 * entries current and add new conversations; the total unread count follows the SDK's count.
 */
internal class ConversationListStoreImpl(
    private val filter: ConversationListFilter? = null,
    private val pageCount: Int = 100
) : ConversationListStore() {

    private val _conversationList = MutableStateFlow<List<ConversationInfo>>(emptyList())
    /**
     * Starts true, so a loadMoreConversations call made before any load still fetches the first
     * page.
     */
    private val _hasMoreConversations = MutableStateFlow(true)
    private val _totalUnreadCount = MutableStateFlow(0L)
    /**
     * SDK paging cursor: 0 asks for the first page, and each successful page stores the start of
     * the next one.
     */
    private var nextSeq = 0L

    /**
     * Read-only views of the three flows; only this class writes them.
     */
    override val state = ConversationListState(
        conversationList = _conversationList.asStateFlow(),
        hasMoreConversations = _hasMoreConversations.asStateFlow(),
        totalUnreadCount = _totalUnreadCount.asStateFlow()
    )

    /** Held here strongly; the SDK is given only the weak wrapper. */
    private val conversationListener = object : V2TIMConversationListener() {
        // New and changed conversations take the same merge path.
        override fun onNewConversation(conversationList: List<V2TIMConversation>) = merge(conversationList)

        override fun onConversationChanged(conversationList: List<V2TIMConversation>) = merge(conversationList)

        override fun onConversationDeleted(conversationIDList: List<String>) {
            // IDs that are not in the loaded list are ignored.
            _conversationList.value = _conversationList.value.filterNot { it.conversationID in conversationIDList }
        }

        override fun onTotalUnreadMessageCountChanged(totalUnreadCount: Long) {
            _totalUnreadCount.value = totalUnreadCount
        }
    }
    private val conversationListenerWrapper = WeakConversationListenerWrapper(conversationListener)

    init {
        // Registered at construction, so events that arrive before the first load merge into the
        // empty list.
        V2TIMManager.getConversationManager().addConversationListener(conversationListenerWrapper)
    }

    override fun loadConversations(completion: CompletionHandler?) {
        nextSeq = 0
        // The page load and the unread-count query run side by side. completion reports only the
        // page, and a failed count query leaves the old total in place.
        loadPage(replace = true, completion)
        V2TIMManager.getConversationManager().getTotalUnreadMessageCount(object : V2TIMValueCallback<Long> {
            override fun onSuccess(count: Long?) {
                // A null count becomes 0.
                _totalUnreadCount.value = count ?: 0
            }

            override fun onError(code: Int, desc: String?) {}
        })
    }

    override fun loadMoreConversations(completion: CompletionHandler?) {
        if (!_hasMoreConversations.value) {
            // Once the last page is loaded, this succeeds at once without calling the SDK.
            completion?.onSuccess()
            return
        }
        loadPage(replace = false, completion)
    }

    /**
     * replace true discards the loaded list and false keeps it. Either way, kept entries whose IDs
     * reappear in the page are dropped and the page is appended, so each conversation appears
     * once. For example, kept [A, B, C] and page [B, D] give [A, C, B, D].
     */
    private fun loadPage(replace: Boolean, completion: CompletionHandler?) {
        V2TIMManager.getConversationManager().getConversationListByFilter(
            ConversationConverter.convertToV2TIMFilter(filter), nextSeq, pageCount,
            object : V2TIMValueCallback<V2TIMConversationResult> {
                override fun onSuccess(result: V2TIMConversationResult?) {
                    val page = result?.conversationList.orEmpty().map { ConversationConverter.convertToConversation(it) }
                    // A null result keeps the cursor unchanged but marks the list as having no
                    // more pages.
                    nextSeq = result?.nextSeq ?: nextSeq
                    _hasMoreConversations.value = result != null && !result.isFinished
                    val kept = if (replace) emptyList() else _conversationList.value
                    _conversationList.value = kept.filterNot { old -> page.any { it.conversationID == old.conversationID } } + page
                    completion?.onSuccess()
                }

                override fun onError(code: Int, desc: String?) {
                    // A null SDK description is replaced by a fixed message.
                    completion?.onFailure(code, desc ?: "Get conversation list failed")
                }
            })
    }

    override fun getConversationInfo(conversationID: String, completion: GetConversationInfoCompletionHandler) {
        // Asks for this one ID only; an empty answer is reported as failure code 6017 with its own
        // message.
        V2TIMManager.getConversationManager().getConversationList(listOf(conversationID),
            object : V2TIMValueCallback<List<V2TIMConversation>> {
                override fun onSuccess(list: List<V2TIMConversation>?) {
                    val conversation = list?.firstOrNull()
                    if (conversation == null) {
                        completion.onFailure(6017, "Conversation not found")
                    } else {
                        completion.onSuccess(ConversationConverter.convertToConversation(conversation))
                    }
                }

                override fun onError(code: Int, desc: String?) {
                    completion.onFailure(code, desc ?: "")
                }
            })
    }

    override fun pinConversation(conversationID: String, isPinned: Boolean, completion: CompletionHandler?) {
        V2TIMManager.getConversationManager().pinConversation(conversationID, isPinned, callback(completion))
    }

    override fun muteConversation(conversationID: String, isMuted: Boolean, completion: CompletionHandler?) {
        // Muting picks NOT_NOTIFY and unmuting picks RECEIVE; the SDK takes the option's Int
        // value.
        val option = if (isMuted) ReceiveMessageOption.NOT_NOTIFY else ReceiveMessageOption.RECEIVE
        V2TIMManager.getConversationManager().setConversationReceiveMessageOpt(conversationID, option.value,
            callback(completion) {
                // Posted only after the SDK succeeds, and before completion, because callback runs
                // its onSuccess first.
                NotificationCenter.post(
                    ConversationNotifyKey.ON_CONVERSATION_MUTED_CHANGED,
                    mapOf("conversationID" to conversationID, "isMuted" to isMuted)
                )
            })
    }

    override fun markConversationUnread(conversationID: String, isUnread: Boolean, completion: CompletionHandler?) {
        // Sends one unread mark for this ID. The SDK answers per conversation, so the first
        // nonzero resultCode in the list becomes the failure code, and a null result counts as
        // success.
        val mark = { done: CompletionHandler? ->
            V2TIMManager.getConversationManager().markConversation(listOf(conversationID),
                ConversationMarkType.unread.rawValue, isUnread,
                object : V2TIMValueCallback<List<V2TIMConversationOperationResult>> {
                    override fun onSuccess(result: List<V2TIMConversationOperationResult>?) {
                        val failed = result?.firstOrNull { it.resultCode != 0 }
                        if (failed != null) done?.onFailure(failed.resultCode, failed.resultInfo ?: "") else done?.onSuccess()
                    }

                    override fun onError(code: Int, desc: String?) {
                        done?.onFailure(code, desc ?: "")
                    }
                })
        }
        // Marking read also clears the unread messages, so the conversation shows none.
        if (isUnread) mark(completion) else clearConversationUnreadCount(conversationID, object : CompletionHandler {
            override fun onSuccess() = mark(completion)

            // If clearing fails, the mark is never sent and the clearing error goes to completion.
            override fun onFailure(code: Int, desc: String) {
                completion?.onFailure(code, desc)
            }
        })
    }

    override fun clearConversationUnreadCount(conversationID: String, completion: CompletionHandler?) {
        V2TIMManager.getConversationManager().cleanConversationUnreadMessageCount(conversationID, callback(completion))
    }

    override fun clearConversationMessages(conversationID: String, completion: CompletionHandler?) {
        V2TIMManager.getConversationManager().clearHistoryMessage(conversationID, callback(completion) {
            // Posted on success only, before completion.
            NotificationCenter.post(ConversationNotifyKey.ON_CHAT_HISTORY_CLEARED, mapOf("conversationID" to conversationID))
        })
    }

    override fun deleteConversation(conversationID: String, completion: CompletionHandler?) {
        V2TIMManager.getConversationManager().deleteConversation(conversationID, callback(completion) {
            // Drops the entry from the local list on SDK success, without waiting for an
            // onConversationDeleted event.
            _conversationList.value = _conversationList.value.filterNot { it.conversationID == conversationID }
        })
    }

    /**
     * Changed conversations replace their entries; new ones join; pinned first, then latest first.
     * With a filter, one that doesn't match it leaves the list, as a page load would skip it.
     */
    private fun merge(conversationList: List<V2TIMConversation>) {
        val changed = conversationList.map { ConversationConverter.convertToConversation(it) }
        val merged = _conversationList.value.filterNot { old -> changed.any { it.conversationID == old.conversationID } } +
            changed.filter { matchesFilter(it) }
        // The whole list is re-sorted, pinned first and then by orderKey descending, with a
        // missing rawConversation counting as 0. For example, one pinned entry with key 5 and
        // unpinned ones with keys 9 and 7 end up ordered 5, 9, 7.
        _conversationList.value = merged.sortedWith(
            compareByDescending<ConversationInfo> { it.isPinned }.thenByDescending { it.rawConversation?.orderKey ?: 0L }
        )
    }

    /** The SDK's filter test, as getConversationListByFilter applies it to a page. */
    private fun matchesFilter(info: ConversationInfo): Boolean {
        // With no filter, every conversation is kept.
        val filter = filter ?: return true
        // Each clause passes when its filter field is unset, and UNKNOWN type means any type.
        // hasUnreadCount and hasGroupAtInfo constrain only when true, so false acts like null.
        return (filter.type == ConversationType.UNKNOWN || info.type == filter.type) &&
            (filter.conversationGroup == null || filter.conversationGroup in info.conversationGroupList) &&
            (filter.markType == null || filter.markType in info.markList) &&
            (filter.hasUnreadCount != true || info.unreadCount > 0) &&
            (filter.hasGroupAtInfo != true || !info.groupAtInfo.isNullOrEmpty())
    }

    /**
     * Adapts a CompletionHandler to V2TIMCallback. The optional onSuccess runs before completion,
     * and a null SDK description becomes an empty string.
     */
    private fun callback(completion: CompletionHandler?, onSuccess: (() -> Unit)? = null) = object : V2TIMCallback {
        override fun onSuccess() {
            onSuccess?.invoke()
            completion?.onSuccess()
        }

        override fun onError(code: Int, desc: String?) {
            completion?.onFailure(code, desc ?: "")
        }
    }
}
