/*
 * Relays friendship-manager callbacks to a listener reached only through a weak reference. These
 * cover friends, friend groups, friend applications, the blacklist, follow lists and official
 * accounts. Each override fetches the referent once and passes the same argument objects it
 * received, nullable lists included, without filtering. When the referent has been collected, the
 * first event to arrive unregisters this wrapper from the friendship manager, and that event is
 * itself discarded. Registration and removal must use the wrapper instance, because the wrapper
 * passes itself to removeFriendListener.
 */
package io.trtc.tuikit.atomicxcore.impl.common

import com.tencent.imsdk.v2.V2TIMFriendApplication
import com.tencent.imsdk.v2.V2TIMFriendInfo
import com.tencent.imsdk.v2.V2TIMFriendshipListener
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMOfficialAccountInfo
import com.tencent.imsdk.v2.V2TIMUserFullInfo
import java.lang.ref.WeakReference

/**
 * Weak reference wrapper for V2TIMFriendshipListener
 * Prevents memory leaks by not holding strong references to listeners
 */
internal class WeakFriendshipListenerWrapper(
    target: V2TIMFriendshipListener
) : V2TIMFriendshipListener() {
    /**
     * This holds no strong reference, so the wrapper alone never keeps the listener reachable. If
     * the owner drops its last reference, forwarding stops after the next collection.
     */
    private val targetRef = WeakReference(target)

    override fun onBlackListAdd(infoList: List<V2TIMFriendInfo>?) {
        // Forwarding returns Unit, a non-null value, so the run block executes only when the
        // referent is gone. A listener that handles the event does not trigger removal.
        targetRef.get()?.onBlackListAdd(infoList) ?: run {
            // This unregisters by passing this, because the collected listener is no longer
            // available to hand to the manager.
            V2TIMManager.getFriendshipManager().removeFriendListener(this)
        }
    }

    /**
     * A null ID list is passed through as is. The wrapper adds no null handling, so the listener
     * sees whatever the SDK delivered.
     */
    override fun onBlackListDeleted(userIDList: MutableList<String>?) {
        targetRef.get()?.onBlackListDeleted(userIDList) ?: run {
            V2TIMManager.getFriendshipManager().removeFriendListener(this)
        }
    }

    override fun onFriendApplicationListAdded(applicationList: List<V2TIMFriendApplication>?) {
        targetRef.get()?.onFriendApplicationListAdded(applicationList) ?: run {
            V2TIMManager.getFriendshipManager().removeFriendListener(this)
        }
    }

    override fun onFriendApplicationListDeleted(userIDList: MutableList<String>?) {
        targetRef.get()?.onFriendApplicationListDeleted(userIDList) ?: run {
            V2TIMManager.getFriendshipManager().removeFriendListener(this)
        }
    }

    /**
     * This callback carries no payload, so when the listener is gone it serves only to trigger the
     * unregistering.
     */
    override fun onFriendApplicationListRead() {
        targetRef.get()?.onFriendApplicationListRead() ?: run {
            V2TIMManager.getFriendshipManager().removeFriendListener(this)
        }
    }

    override fun onFriendGroupCreated(groupName: String?, friendInfoList: List<V2TIMFriendInfo>?) {
        targetRef.get()?.onFriendGroupCreated(groupName, friendInfoList) ?: run {
            V2TIMManager.getFriendshipManager().removeFriendListener(this)
        }
    }

    override fun onFriendGroupDeleted(groupNameList: MutableList<String>?) {
        targetRef.get()?.onFriendGroupDeleted(groupNameList) ?: run {
            V2TIMManager.getFriendshipManager().removeFriendListener(this)
        }
    }

    /**
     * The old and new group names are forwarded in their original order; nothing checks whether
     * they differ.
     */
    override fun onFriendGroupNameChanged(oldGroupName: String?, newGroupName: String?) {
        targetRef.get()?.onFriendGroupNameChanged(oldGroupName, newGroupName) ?: run {
            V2TIMManager.getFriendshipManager().removeFriendListener(this)
        }
    }

    override fun onFriendInfoChanged(infoList: List<V2TIMFriendInfo>?) {
        targetRef.get()?.onFriendInfoChanged(infoList) ?: run {
            V2TIMManager.getFriendshipManager().removeFriendListener(this)
        }
    }

    override fun onFriendListAdded(infoList: List<V2TIMFriendInfo>?) {
        targetRef.get()?.onFriendListAdded(infoList) ?: run {
            V2TIMManager.getFriendshipManager().removeFriendListener(this)
        }
    }

    override fun onFriendListDeleted(userIDList: MutableList<String>?) {
        targetRef.get()?.onFriendListDeleted(userIDList) ?: run {
            V2TIMManager.getFriendshipManager().removeFriendListener(this)
        }
    }

    override fun onFriendsAddedToGroup(groupName: String?, friendInfoList: List<V2TIMFriendInfo>?) {
        targetRef.get()?.onFriendsAddedToGroup(groupName, friendInfoList) ?: run {
            V2TIMManager.getFriendshipManager().removeFriendListener(this)
        }
    }

    override fun onFriendsDeletedFromGroup(groupName: String?, friendIDList: MutableList<String>?) {
        targetRef.get()?.onFriendsDeletedFromGroup(groupName, friendIDList) ?: run {
            V2TIMManager.getFriendshipManager().removeFriendListener(this)
        }
    }

    /**
     * The follow-list callbacks forward the Boolean flag next to the list unchanged, here and in
     * the two callbacks below.
     */
    override fun onMutualFollowersListChanged(userInfoList: List<V2TIMUserFullInfo>?, isAdd: Boolean) {
        targetRef.get()?.onMutualFollowersListChanged(userInfoList, isAdd) ?: run {
            V2TIMManager.getFriendshipManager().removeFriendListener(this)
        }
    }

    override fun onMyFollowersListChanged(userInfoList: List<V2TIMUserFullInfo>?, isAdd: Boolean) {
        targetRef.get()?.onMyFollowersListChanged(userInfoList, isAdd) ?: run {
            V2TIMManager.getFriendshipManager().removeFriendListener(this)
        }
    }

    override fun onMyFollowingListChanged(userInfoList: List<V2TIMUserFullInfo>?, isAdd: Boolean) {
        targetRef.get()?.onMyFollowingListChanged(userInfoList, isAdd) ?: run {
            V2TIMManager.getFriendshipManager().removeFriendListener(this)
        }
    }

    override fun onOfficialAccountDeleted(officialAccountID: String?) {
        targetRef.get()?.onOfficialAccountDeleted(officialAccountID) ?: run {
            V2TIMManager.getFriendshipManager().removeFriendListener(this)
        }
    }

    /**
     * The official-account callbacks follow the same rule: an info object or ID that arrives after
     * collection is dropped, and the wrapper removes itself.
     */
    override fun onOfficialAccountInfoChanged(officialAccountInfo: V2TIMOfficialAccountInfo?) {
        targetRef.get()?.onOfficialAccountInfoChanged(officialAccountInfo) ?: run {
            V2TIMManager.getFriendshipManager().removeFriendListener(this)
        }
    }

    override fun onOfficialAccountSubscribed(officialAccountInfo: V2TIMOfficialAccountInfo?) {
        targetRef.get()?.onOfficialAccountSubscribed(officialAccountInfo) ?: run {
            V2TIMManager.getFriendshipManager().removeFriendListener(this)
        }
    }

    /**
     * This is the last override. Any friendship callback not overridden here falls back to the
     * superclass and never reaches the target.
     */
    override fun onOfficialAccountUnsubscribed(officialAccountID: String?) {
        targetRef.get()?.onOfficialAccountUnsubscribed(officialAccountID) ?: run {
            V2TIMManager.getFriendshipManager().removeFriendListener(this)
        }
    }

    /**
     * Helper method to safely handle events
     */
    private fun handleEvent(block: (V2TIMFriendshipListener) -> Unit) {
        val target = targetRef.get()
        if (target == null) {
            // Target has been GC'd, auto-unregister this listener
            V2TIMManager.getFriendshipManager().removeFriendListener(this)
        } else {
            block(target)
        }
    }
}
