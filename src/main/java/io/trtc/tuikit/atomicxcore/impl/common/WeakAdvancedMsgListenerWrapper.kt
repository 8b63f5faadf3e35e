/*
 * Lets an IM advanced-message listener be registered without the SDK holding the target strongly.
 * Each callback reads the target from a weak reference and forwards the same arguments to it. When
 * the target has been garbage-collected, the next event removes this wrapper from the message
 * manager and is dropped. Until such an event arrives the wrapper stays registered, so cleanup
 * happens lazily.
 */
package io.trtc.tuikit.atomicxcore.impl.common

import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMMessageExtension
import com.tencent.imsdk.v2.V2TIMMessageReactionChangeInfo
import com.tencent.imsdk.v2.V2TIMMessageReceipt
import com.tencent.imsdk.v2.V2TIMUserFullInfo
import java.lang.ref.WeakReference

class WeakAdvancedMsgListenerWrapper(target: V2TIMAdvancedMsgListener) : V2TIMAdvancedMsgListener() {
    /**
     * Because this reference is weak, the wrapper does not keep the target alive.
     */
    private val targetRef: WeakReference<V2TIMAdvancedMsgListener> = WeakReference(target)

    // Forwards to the target; unregisters this wrapper once the target has been collected.
    private inline fun handleEvent(block: (V2TIMAdvancedMsgListener) -> Unit) {
        val listener = targetRef.get()

        if (listener == null) {
            // Removal is by wrapper identity, so it takes effect only if this wrapper object is
            // the registered listener. The event that reveals the loss is not delivered.
            V2TIMManager.getMessageManager().removeAdvancedMsgListener(this)
            return
        }

        // The local listener variable keeps the target strongly reachable for the whole call, so
        // it cannot be collected during dispatch.
        block(listener)
    }

    /**
     * Each override routes through handleEvent, so it both forwards the event and runs the cleanup
     * check. A callback of the base class that has no override here falls to the base
     * implementation and never reaches the target.
     */
    override fun onRecvNewMessage(msg: V2TIMMessage) { handleEvent { it.onRecvNewMessage(msg) } }
    override fun onRecvC2CReadReceipt(receiptList: List<V2TIMMessageReceipt>?) { handleEvent { it.onRecvC2CReadReceipt(receiptList) } }
    override fun onRecvMessageRevoked(msgID: String?, operateUser: V2TIMUserFullInfo?, reason: String?) { handleEvent { it.onRecvMessageRevoked(msgID, operateUser, reason) } }
    override fun onRecvMessageModified(msg: V2TIMMessage) { handleEvent { it.onRecvMessageModified(msg) } }
    override fun onRecvMessageReadReceipts(receiptList: List<V2TIMMessageReceipt>) { handleEvent { it.onRecvMessageReadReceipts(receiptList) } }
    override fun onRecvMessageExtensionsChanged(msgID: String?, extensions: List<V2TIMMessageExtension>?) { handleEvent { it.onRecvMessageExtensionsChanged(msgID, extensions) } }
    override fun onRecvMessageExtensionsDeleted(msgID: String, extensionKeys: MutableList<String>) { handleEvent { it.onRecvMessageExtensionsDeleted(msgID, extensionKeys) } }
    override fun onRecvMessageReactionsChanged(changedList: List<V2TIMMessageReactionChangeInfo>) { handleEvent { it.onRecvMessageReactionsChanged(changedList) } }
    override fun onGroupMessagePinned(groupID: String?, message: V2TIMMessage?, isPinned: Boolean, opUser: V2TIMGroupMemberInfo?) { handleEvent { it.onGroupMessagePinned(groupID, message, isPinned, opUser) } }
}
