package com.tencent.qcloud.tuikit.tuicallkit.call.callview

import com.tencent.qcloud.tuikit.tuicallkit.call.CallLauncher

// Lambda: accept the incoming call.
object EnterRingingAccept : () -> Unit {
    /**
     * Stateless singleton; each invocation goes straight to CallLauncher.
     */
    override fun invoke() {
        CallLauncher.acceptIncoming()
    }
}
