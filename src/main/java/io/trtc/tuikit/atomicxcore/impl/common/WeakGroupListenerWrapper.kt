/*
 * Passes group events to a group listener that is held only weakly. These include membership
 * changes, administrator grants, attributes, counters, topics and custom data. Each override reads
 * the weak reference once and forwards every argument as received. Once the listener has been
 * garbage collected, the next event removes this wrapper through the top-level manager instance
 * rather than a sub-manager, and that event goes undelivered. Because removal passes the wrapper
 * itself, the same wrapper object is what has to be added and removed.
 */
package io.trtc.tuikit.atomicxcore.impl.common

import com.tencent.imsdk.v2.V2TIMGroupChangeInfo
import com.tencent.imsdk.v2.V2TIMGroupListener
import com.tencent.imsdk.v2.V2TIMGroupMemberChangeInfo
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMTopicInfo
import java.lang.ref.WeakReference

/**
 * Weak reference wrapper for V2TIMGroupListener
 * Prevents memory leaks by not holding strong references to listeners
 */
internal class WeakGroupListenerWrapper(
    target: V2TIMGroupListener
) : V2TIMGroupListener() {
    /**
     * The reference is weak, so registering this wrapper does not extend the listener's lifetime.
     * The owning object must keep the listener strongly referenced for as long as it wants events.
     */
    private val targetRef = WeakReference(target)

    override fun onAllGroupMembersMuted(groupID: String?, isMute: Boolean) {
        // Removal happens only when the referent is null. The forwarded call yields Unit, never
        // null, so the right side of the Elvis operator is skipped whenever the listener exists.
        targetRef.get()?.onAllGroupMembersMuted(groupID, isMute) ?: run {
            // Group listeners are removed on V2TIMManager.getInstance(), unlike the conversation
            // and friendship sub-managers used by the other wrappers.
            V2TIMManager.getInstance().removeGroupListener(this)
        }
    }

    override fun onApplicationProcessed(groupID: String?, opUser: V2TIMGroupMemberInfo?, isAgreeJoin: Boolean, opReason: String?) {
        targetRef.get()?.onApplicationProcessed(groupID, opUser, isAgreeJoin, opReason) ?: run {
            V2TIMManager.getInstance().removeGroupListener(this)
        }
    }

    override fun onGrantAdministrator(groupID: String?, opUser: V2TIMGroupMemberInfo?, memberList: List<V2TIMGroupMemberInfo>?) {
        targetRef.get()?.onGrantAdministrator(groupID, opUser, memberList) ?: run {
            V2TIMManager.getInstance().removeGroupListener(this)
        }
    }

    override fun onGroupAttributeChanged(groupID: String?, groupAttributeMap: MutableMap<String, String>?) {
        targetRef.get()?.onGroupAttributeChanged(groupID, groupAttributeMap) ?: run {
            V2TIMManager.getInstance().removeGroupListener(this)
        }
    }

    /**
     * The counter's new value is forwarded as is. For a key going from 4 to 5, the listener
     * receives only 5; no previous value is available.
     */
    override fun onGroupCounterChanged(groupID: String?, key: String?, newValue: Long) {
        targetRef.get()?.onGroupCounterChanged(groupID, key, newValue) ?: run {
            V2TIMManager.getInstance().removeGroupListener(this)
        }
    }

    override fun onGroupCreated(groupID: String?) {
        targetRef.get()?.onGroupCreated(groupID) ?: run {
            V2TIMManager.getInstance().removeGroupListener(this)
        }
    }

    override fun onGroupDismissed(groupID: String?, opUser: V2TIMGroupMemberInfo?) {
        targetRef.get()?.onGroupDismissed(groupID, opUser) ?: run {
            V2TIMManager.getInstance().removeGroupListener(this)
        }
    }

    /**
     * This callback and the member enter, invite, kick and leave callbacks declare non-null
     * parameters. A null passed in from the caller therefore fails on entry, before forwarding,
     * while the overrides with nullable parameters pass nulls through.
     */
    override fun onGroupInfoChanged(groupID: String, changeInfoList: List<V2TIMGroupChangeInfo>) {
        targetRef.get()?.onGroupInfoChanged(groupID, changeInfoList) ?: run {
            V2TIMManager.getInstance().removeGroupListener(this)
        }
    }

    override fun onGroupRecycled(groupID: String?, opUser: V2TIMGroupMemberInfo?) {
        targetRef.get()?.onGroupRecycled(groupID, opUser) ?: run {
            V2TIMManager.getInstance().removeGroupListener(this)
        }
    }

    override fun onMemberEnter(groupID: String, memberList: List<V2TIMGroupMemberInfo>) {
        targetRef.get()?.onMemberEnter(groupID, memberList) ?: run {
            V2TIMManager.getInstance().removeGroupListener(this)
        }
    }

    override fun onMemberInfoChanged(groupID: String?, v2TIMGroupMemberChangeInfoList: List<V2TIMGroupMemberChangeInfo>?) {
        targetRef.get()?.onMemberInfoChanged(groupID, v2TIMGroupMemberChangeInfoList) ?: run {
            V2TIMManager.getInstance().removeGroupListener(this)
        }
    }

    /**
     * Invite and kick pass the operator before the member list, in the order received.
     */
    override fun onMemberInvited(groupID: String, opUser: V2TIMGroupMemberInfo, memberList: List<V2TIMGroupMemberInfo>) {
        targetRef.get()?.onMemberInvited(groupID, opUser, memberList) ?: run {
            V2TIMManager.getInstance().removeGroupListener(this)
        }
    }

    override fun onMemberKicked(groupID: String, opUser: V2TIMGroupMemberInfo, memberList: List<V2TIMGroupMemberInfo>) {
        targetRef.get()?.onMemberKicked(groupID, opUser, memberList) ?: run {
            V2TIMManager.getInstance().removeGroupListener(this)
        }
    }

    /**
     * Leave delivers a single member rather than a list.
     */
    override fun onMemberLeave(groupID: String, member: V2TIMGroupMemberInfo) {
        targetRef.get()?.onMemberLeave(groupID, member) ?: run {
            V2TIMManager.getInstance().removeGroupListener(this)
        }
    }

    /**
     * markType and enableMark are forwarded untouched beside the ID list; the wrapper does not
     * interpret them.
     */
    override fun onMemberMarkChanged(groupID: String?, memberIDList: MutableList<String>?, markType: Int, enableMark: Boolean) {
        targetRef.get()?.onMemberMarkChanged(groupID, memberIDList, markType, enableMark) ?: run {
            V2TIMManager.getInstance().removeGroupListener(this)
        }
    }

    override fun onQuitFromGroup(groupID: String?) {
        targetRef.get()?.onQuitFromGroup(groupID) ?: run {
            V2TIMManager.getInstance().removeGroupListener(this)
        }
    }

    override fun onReceiveJoinApplication(groupID: String?, member: V2TIMGroupMemberInfo?, opReason: String?) {
        targetRef.get()?.onReceiveJoinApplication(groupID, member, opReason) ?: run {
            V2TIMManager.getInstance().removeGroupListener(this)
        }
    }

    /**
     * The custom data is handed on as the same byte array reference that was received.
     */
    override fun onReceiveRESTCustomData(groupID: String?, customData: ByteArray?) {
        targetRef.get()?.onReceiveRESTCustomData(groupID, customData) ?: run {
            V2TIMManager.getInstance().removeGroupListener(this)
        }
    }

    override fun onRevokeAdministrator(groupID: String?, opUser: V2TIMGroupMemberInfo?, memberList: List<V2TIMGroupMemberInfo>?) {
        targetRef.get()?.onRevokeAdministrator(groupID, opUser, memberList) ?: run {
            V2TIMManager.getInstance().removeGroupListener(this)
        }
    }

    /**
     * The topic callbacks follow the same rule, so a topic created or deleted after collection
     * reaches no listener through this wrapper.
     */
    override fun onTopicCreated(groupID: String?, topicID: String?) {
        targetRef.get()?.onTopicCreated(groupID, topicID) ?: run {
            V2TIMManager.getInstance().removeGroupListener(this)
        }
    }

    override fun onTopicDeleted(groupID: String?, topicIDList: MutableList<String>?) {
        targetRef.get()?.onTopicDeleted(groupID, topicIDList) ?: run {
            V2TIMManager.getInstance().removeGroupListener(this)
        }
    }

    /**
     * In this final forwarder, as in the others, an event such as a topic info change that arrives
     * after the reference is cleared only unregisters the wrapper.
     */
    override fun onTopicInfoChanged(groupID: String?, topicInfo: V2TIMTopicInfo?) {
        targetRef.get()?.onTopicInfoChanged(groupID, topicInfo) ?: run {
            V2TIMManager.getInstance().removeGroupListener(this)
        }
    }

    /**
     * Helper method to safely handle events
     */
    private fun handleEvent(block: (V2TIMGroupListener) -> Unit) {
        val target = targetRef.get()
        if (target == null) {
            // Target has been GC'd, auto-unregister this listener
            V2TIMManager.getInstance().removeGroupListener(this)
        } else {
            block(target)
        }
    }
}
