/*
 * Forwards conversation-manager callbacks to a listener that is held only through a weak
 * reference, so registering the wrapper does not keep that listener alive. Every override reads
 * the reference once. While the listener is still reachable, the event is passed on unchanged.
 * Once the listener has been collected, the next event removes the wrapper from the conversation
 * manager, and that event is dropped. The wrapper, not the listener, is what the conversation
 * manager holds, so the wrapper is the object to register and remove.
 */
package io.trtc.tuikit.atomicxcore.impl.common

import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.imsdk.v2.V2TIMConversationListFilter
import com.tencent.imsdk.v2.V2TIMConversationListener
import com.tencent.imsdk.v2.V2TIMManager
import java.lang.ref.WeakReference

/**
 * Weak reference wrapper for V2TIMConversationListener
 * Prevents memory leaks by not holding strong references to listeners
 */
internal class WeakConversationListenerWrapper(
    target: V2TIMConversationListener
) : V2TIMConversationListener() {
    /**
     * The garbage collector clears this once nothing else strongly references the listener. The
     * caller must keep its own strong reference for events to keep arriving.
     */
    private val targetRef = WeakReference(target)

    override fun onConversationChanged(conversationList: List<V2TIMConversation>) {
        // The Elvis branch relies on the forwarded call returning Unit, which is never null. So
        // removal runs only when get() returned null, not after the listener's handler returns
        // normally.
        targetRef.get()?.onConversationChanged(conversationList) ?: run {
            // Passing this unregisters the wrapper itself, because the collected listener can no
            // longer be named.
            V2TIMManager.getConversationManager().removeConversationListener(this)
        }
    }

    override fun onConversationDeleted(conversationIDList: List<String>) {
        targetRef.get()?.onConversationDeleted(conversationIDList) ?: run {
            V2TIMManager.getConversationManager().removeConversationListener(this)
        }
    }

    override fun onConversationGroupCreated(groupName: String?, conversationList: List<V2TIMConversation>?) {
        targetRef.get()?.onConversationGroupCreated(groupName, conversationList) ?: run {
            V2TIMManager.getConversationManager().removeConversationListener(this)
        }
    }

    override fun onConversationGroupDeleted(groupName: String?) {
        targetRef.get()?.onConversationGroupDeleted(groupName) ?: run {
            V2TIMManager.getConversationManager().removeConversationListener(this)
        }
    }

    override fun onConversationGroupNameChanged(oldName: String?, newName: String?) {
        targetRef.get()?.onConversationGroupNameChanged(oldName, newName) ?: run {
            V2TIMManager.getConversationManager().removeConversationListener(this)
        }
    }

    override fun onConversationsAddedToGroup(groupName: String?, conversationList: List<V2TIMConversation>?) {
        targetRef.get()?.onConversationsAddedToGroup(groupName, conversationList) ?: run {
            V2TIMManager.getConversationManager().removeConversationListener(this)
        }
    }

    override fun onConversationsDeletedFromGroup(
        groupName: String?,
        conversationList: List<V2TIMConversation>?,
        reason: Int
    ) {
        targetRef.get()?.onConversationsDeletedFromGroup(groupName, conversationList, reason) ?: run {
            V2TIMManager.getConversationManager().removeConversationListener(this)
        }
    }

    override fun onNewConversation(conversationList: List<V2TIMConversation>) {
        // New conversations that arrive after collection are not queued for anyone; the list is
        // discarded while the wrapper unregisters.
        targetRef.get()?.onNewConversation(conversationList) ?: run {
            V2TIMManager.getConversationManager().removeConversationListener(this)
        }
    }

    override fun onSyncServerFailed() {
        // The sync callbacks follow the same rule. A listener collected mid-sync misses the finish
        // or failure signal, and the wrapper unregisters on whichever sync event comes first.
        targetRef.get()?.onSyncServerFailed() ?: run {
            V2TIMManager.getConversationManager().removeConversationListener(this)
        }
    }

    override fun onSyncServerFinish() {
        targetRef.get()?.onSyncServerFinish() ?: run {
            V2TIMManager.getConversationManager().removeConversationListener(this)
        }
    }

    override fun onSyncServerStart() {
        targetRef.get()?.onSyncServerStart() ?: run {
            V2TIMManager.getConversationManager().removeConversationListener(this)
        }
    }

    override fun onTotalUnreadMessageCountChanged(totalUnreadCount: Long) {
        // A count change, say to 5, that lands after collection is lost and is not replayed to any
        // later listener.
        targetRef.get()?.onTotalUnreadMessageCountChanged(totalUnreadCount) ?: run {
            V2TIMManager.getConversationManager().removeConversationListener(this)
        }
    }

    override fun onUnreadMessageCountChangedByFilter(filter: V2TIMConversationListFilter?, totalUnreadCount: Long) {
        targetRef.get()?.onUnreadMessageCountChangedByFilter(filter, totalUnreadCount) ?: run {
            V2TIMManager.getConversationManager().removeConversationListener(this)
        }
    }

    /**
     * Helper method to safely handle events
     */
    private fun handleEvent(block: (V2TIMConversationListener) -> Unit) {
        val target = targetRef.get()
        if (target == null) {
            // Target has been GC'd, auto-unregister this listener
            V2TIMManager.getConversationManager().removeConversationListener(this)
        } else {
            block(target)
        }
    }
}
