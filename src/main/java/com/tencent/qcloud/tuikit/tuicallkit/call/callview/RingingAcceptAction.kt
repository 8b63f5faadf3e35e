package com.tencent.qcloud.tuikit.tuicallkit.call.callview

import com.tencent.qcloud.tuikit.tuicallkit.call.CallLauncher

// Accept button of the ringing view: accepts the incoming call.
object RingingAcceptAction : () -> Unit {
    /**
     * Stateless singleton; each invocation goes straight to CallLauncher.
     */
    override fun invoke() {
        CallLauncher.acceptIncoming()
    }
}
