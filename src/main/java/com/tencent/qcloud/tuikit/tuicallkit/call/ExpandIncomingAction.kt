/*
 * Function object that turns the incoming-call banner into the full call view.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call

import io.trtc.tuikit.atomicxcore.api.call.CallStore

internal object ExpandIncomingAction : () -> Unit {
    override fun invoke() {
        // Stores the active call's id as the expanded one before the banner is dismissed and the
        // call view is requested.
        CallLauncher.expandedIncomingCallId = CallStore.shared.observerState.activeCall.value.callId
        CallWindow.dismissBanner()
        CallLauncher.showCallViewIfNeeded()
    }
}
