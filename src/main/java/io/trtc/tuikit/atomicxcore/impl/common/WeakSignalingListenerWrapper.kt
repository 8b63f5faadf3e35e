/*
 * Relays each overridden signaling invitation event to a listener held only through a weak
 * reference, so the signaling manager's registration of this wrapper does not keep that listener
 * alive. These events cover new, cancelled, modified, timed-out, accepted and rejected
 * invitations. All overrides go through one shared helper that resolves the reference for each
 * event. After the listener is collected, the next event is dropped and the wrapper unregisters
 * itself from the signaling manager.
 */
package io.trtc.tuikit.atomicxcore.impl.common

import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMSignalingListener
import java.lang.ref.WeakReference

internal class WeakSignalingListenerWrapper(target: V2TIMSignalingListener) : V2TIMSignalingListener() {

    /**
     * Holds no strong reference, so the caller must keep the listener alive for as long as it
     * wants invitation events.
     */
    private val targetRef: WeakReference<V2TIMSignalingListener> = WeakReference(target)

    override fun onInvitationModified(inviteID: String?, data: String?) {
        handleEvent { it.onInvitationModified(inviteID, data) }
    }

    override fun onInvitationCancelled(
        inviteID: String?,
        inviter: String?,
        data: String?
    ) {
        handleEvent { it.onInvitationCancelled(inviteID, inviter, data) }
    }

    override fun onInvitationTimeout(
        inviteID: String?,
        inviteeList: MutableList<String?>?
    ) {
        handleEvent { it.onInvitationTimeout(inviteID, inviteeList) }
    }

    override fun onInviteeAccepted(
        inviteID: String?,
        invitee: String?,
        data: String?
    ) {
        handleEvent { it.onInviteeAccepted(inviteID, invitee, data) }
    }

    override fun onInviteeRejected(
        inviteID: String?,
        invitee: String?,
        data: String?
    ) {
        handleEvent { it.onInviteeRejected(inviteID, invitee, data) }
    }

    override fun onReceiveNewInvitation(
        inviteID: String?,
        inviter: String?,
        groupID: String?,
        inviteeList: MutableList<String?>?,
        data: String?
    ) {
        handleEvent { it.onReceiveNewInvitation(inviteID, inviter, groupID, inviteeList, data) }
    }

    // Forwards to the target, or unregisters this wrapper once the target has been collected.
    private fun handleEvent(block: (V2TIMSignalingListener) -> Unit) {
        val target = targetRef.get()
        if (target == null) {
            // Cleanup is lazy: a wrapper whose listener is gone stays registered until some
            // signaling event reaches it.
            V2TIMManager.getSignalingManager().removeSignalingListener(this)
            return
        }
        block(target)
    }
}
