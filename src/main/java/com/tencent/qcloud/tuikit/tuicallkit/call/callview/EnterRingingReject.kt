package com.tencent.qcloud.tuikit.tuicallkit.call.callview

import com.tencent.qcloud.tuikit.tuicallkit.call.CallLauncher

// Lambda: reject the incoming call.
object EnterRingingReject : () -> Unit {
    /**
     * Stateless singleton; each invocation goes straight to CallLauncher.
     */
    override fun invoke() {
        CallLauncher.rejectIncoming()
    }
}
