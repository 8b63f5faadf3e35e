/*
 * Keeps an observable list of conversation group names in step with the IM SDK conversation
 * manager. The list lives in one MutableStateFlow exposed read-only through state. loadGroups
 * replaces it wholesale, a successful createGroup appends to it, and the SDK listener callbacks
 * for created, deleted and renamed groups patch it. The listener is registered through a wrapper
 * at construction and again on each transition into LOGINED, and leaving LOGINED clears the list.
 * Each public operation first fails with code 6017 on empty input, then forwards to the SDK and
 * maps its callbacks onto the CompletionHandler.
 */
package io.trtc.tuikit.atomicxcore.impl.conversation

import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.imsdk.v2.V2TIMConversationListener
import com.tencent.imsdk.v2.V2TIMConversationOperationResult
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMValueCallback

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationGroupState
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationGroupStore
import io.trtc.tuikit.atomicxcore.api.login.LoginStatus
import io.trtc.tuikit.atomicxcore.api.login.LoginStore
import io.trtc.tuikit.atomicxcore.impl.common.AtomicMetrics
import io.trtc.tuikit.atomicxcore.impl.common.DataReport
import io.trtc.tuikit.atomicxcore.impl.common.WeakConversationListenerWrapper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The scope runs the login-status collector for the store's whole life, and its SupervisorJob
 * keeps one failed child from cancelling the scope.
 */
class ConversationGroupStoreImpl(
        private val lifecycleScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
        private val loginStore: LoginStore = LoginStore.shared
) : ConversationGroupStore() {
    private val _groupList = MutableStateFlow<List<String>>(emptyList())
    override val state = ConversationGroupState(_groupList.asStateFlow())
        /**
         * Starts at UNLOGIN, so a first emission of UNLOGIN is skipped, while a first LOGINED
         * triggers reattachment.
         */
        private var lastObservedLoginStatus: LoginStatus = LoginStatus.UNLOGIN

    private val conversationListener = object : V2TIMConversationListener() {
        override fun onConversationGroupCreated(groupName: String?, conversationList: MutableList<V2TIMConversation>?) {
            // A null name becomes an empty string, which addGroupIfNeeded drops.
            addGroupIfNeeded(groupName.orEmpty())
        }

        override fun onConversationGroupDeleted(groupName: String?) {
            // Removes every entry equal to the name and leaves the list unchanged if the name is
            // absent.
            _groupList.update { groups -> groups.filterNot { it == groupName.orEmpty() } }
        }

        override fun onConversationGroupNameChanged(oldName: String?, newName: String?) {
            val from = oldName.orEmpty()
            val to = newName.orEmpty()
            // Replaces in place, keeping order: with [A, B], renaming A to C gives [C, B], and an
            // unknown old name leaves the list as is.
            _groupList.update { groups ->
                if (from in groups) groups.map { if (it == from) to else it } else groups
            }
        }
    }

    /**
     * The SDK receives this wrapper rather than the listener, and the same wrapper instance is
     * passed on every registration.
     */
    private val conversationListenerWrapper = WeakConversationListenerWrapper(conversationListener)

    init {
        addConversationListener()
        observeLoginStatus()
    }

    private fun addConversationListener() {
        V2TIMManager.getConversationManager().addConversationListener(conversationListenerWrapper)
    }

    /**
     * Skips empty names and names already present, and appends new ones at the end, so this path
     * never adds an entry twice.
     */
    private fun addGroupIfNeeded(groupName: String) {
        if (groupName.isEmpty()) {
            return
        }
        _groupList.update { groups ->
            if (groupName in groups) groups else groups + groupName
        }
    }

    private fun completeWithOperationResult(
            result: List<V2TIMConversationOperationResult>?,
            completion: CompletionHandler?,
            onSuccess: (() -> Unit)? = null
    ) {
        // The first entry with a nonzero resultCode decides the outcome, and a null or empty
        // result counts as success; codes 0, 1, 5 fail with 1.
        val failed = result?.firstOrNull { it.resultCode != 0 }
        if (failed != null) {
            completion?.onFailure(failed.resultCode, failed.resultInfo ?: "Unknown error")
            return
        }
        // The state change runs before the completion, so a caller reading state inside onSuccess
        // already sees it.
        onSuccess?.invoke()
        completion?.onSuccess()
    }

    private fun observeLoginStatus() {
        lifecycleScope.launch {
            loginStore.loginState.loginStatus.collect { status ->
                if (status == lastObservedLoginStatus) {
                    return@collect
                }
                val previousStatus = lastObservedLoginStatus
                lastObservedLoginStatus = status
                // Any move into LOGINED reattaches the listener, and only a move out of LOGINED
                // clears the list; moves between other statuses do nothing.
                if (status == LoginStatus.LOGINED) {
                    reattachAfterLogin()
                } else if (previousStatus == LoginStatus.LOGINED) {
                    resetAfterLogout()
                }
            }
        }
    }

    private fun reattachAfterLogin() {
        addConversationListener()
    }

    private fun resetAfterLogout() {
        _groupList.value = emptyList()
    }

    /**
     * The SDK reports one result per conversation; this method never changes the group list.
     */
    override fun addConversationsToGroup(groupName: String, conversationIDList: List<String>, completion: CompletionHandler?) {
        if (groupName.isEmpty()) {
            completion?.onFailure(6017, "Group name is empty")
            return
        }
        if (conversationIDList.isEmpty()) {
            completion?.onFailure(6017, "Conversation ID list is empty")
            return
        }
        V2TIMManager.getConversationManager().addConversationsToGroup(groupName, conversationIDList,
                object : V2TIMValueCallback<List<V2TIMConversationOperationResult>> {
                    override fun onSuccess(result: List<V2TIMConversationOperationResult>?) {
                        completeWithOperationResult(result, completion)
                    }

                    override fun onError(code: Int, desc: String?) {
                        completion?.onFailure(code, desc ?: "Unknown error")
                    }
                })
    }

    override fun createGroup(groupName: String, conversationIDList: List<String>, completion: CompletionHandler?) {
        if (groupName.isEmpty()) {
            completion?.onFailure(6017, "Group name is empty")
            return
        }
        if (conversationIDList.isEmpty()) {
            completion?.onFailure(6017, "Conversation ID list is empty")
            return
        }
        V2TIMManager.getConversationManager().createConversationGroup(groupName, conversationIDList,
                object : V2TIMValueCallback<List<V2TIMConversationOperationResult>> {
                    override fun onSuccess(result: List<V2TIMConversationOperationResult>?) {
                        // The group is added locally only when every per-conversation result
                        // succeeded; if the created callback also arrives, addGroupIfNeeded keeps
                        // a single entry.
                        completeWithOperationResult(result, completion) {
                            addGroupIfNeeded(groupName)
                        }
                    }

                    override fun onError(code: Int, desc: String?) {
                        completion?.onFailure(code, desc ?: "Unknown error")
                    }
                })
    }

    override fun deleteConversationsFromGroup(groupName: String, conversationIDList: List<String>, completion: CompletionHandler?) {
        if (groupName.isEmpty()) {
            completion?.onFailure(6017, "Group name is empty")
            return
        }
        if (conversationIDList.isEmpty()) {
            completion?.onFailure(6017, "Conversation ID list is empty")
            return
        }
        V2TIMManager.getConversationManager().deleteConversationsFromGroup(groupName, conversationIDList,
                object : V2TIMValueCallback<List<V2TIMConversationOperationResult>> {
                    override fun onSuccess(result: List<V2TIMConversationOperationResult>?) {
                        completeWithOperationResult(result, completion)
                    }

                    override fun onError(code: Int, desc: String?) {
                        completion?.onFailure(code, desc ?: "Unknown error")
                    }
                })
    }

    /**
     * The local list is not touched here; removal happens only through onConversationGroupDeleted.
     */
    override fun deleteGroup(groupName: String, completion: CompletionHandler?) {
        if (groupName.isEmpty()) {
            completion?.onFailure(6017, "Group name is empty")
            return
        }
        V2TIMManager.getConversationManager().deleteConversationGroup(groupName, object : V2TIMCallback {
            override fun onSuccess() {
                completion?.onSuccess()
            }

            override fun onError(code: Int, desc: String?) {
                completion?.onFailure(code, desc ?: "Unknown error")
            }
        })
    }

    override fun loadGroups(completion: CompletionHandler?) {
        // A metrics report is sent on every call, before the SDK request and whatever its outcome.
        DataReport.reportAtomicMetrics(AtomicMetrics.CONVERSATION_GROUP)
        V2TIMManager.getConversationManager().getConversationGroupList(object : V2TIMValueCallback<List<String>> {
            override fun onSuccess(groupNames: List<String>?) {
                // The SDK's list replaces the local one entirely, including any names added by
                // callbacks, and a null list clears it.
                _groupList.value = groupNames ?: emptyList()
                completion?.onSuccess()
            }

            override fun onError(code: Int, desc: String?) {
                completion?.onFailure(code, desc ?: "Unknown error")
            }
        })
    }

    /**
     * As with deleteGroup, the local list changes only when onConversationGroupNameChanged fires.
     */
    override fun renameGroup(oldName: String, newName: String, completion: CompletionHandler?) {
        if (oldName.isEmpty()) {
            completion?.onFailure(6017, "Old group name is empty")
            return
        }
        if (newName.isEmpty()) {
            completion?.onFailure(6017, "New group name is empty")
            return
        }
        V2TIMManager.getConversationManager().renameConversationGroup(oldName, newName, object : V2TIMCallback {
            override fun onSuccess() {
                completion?.onSuccess()
            }

            override fun onError(code: Int, desc: String?) {
                completion?.onFailure(code, desc ?: "Unknown error")
            }
        })
    }
}
