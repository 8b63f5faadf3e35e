package com.tencent.qcloud.tuikit.tuicallkit.call.callview

import com.tencent.qcloud.tuikit.tuicallkit.call.CallLauncher

// Reject button of the ringing view: rejects the incoming call.
object RingingRejectAction : () -> Unit {
    /**
     * Stateless singleton; each invocation goes straight to CallLauncher.
     */
    override fun invoke() {
        CallLauncher.rejectIncoming()
    }
}
