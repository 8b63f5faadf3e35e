package com.tencent.qcloud.tuikit.tuicallkit.call

import io.trtc.tuikit.atomicxcore.api.CompletionHandler

/**
 * Clears hangup state after the call store finishes the local hangup request.
 * 通话存储完成本端挂断请求后清除挂断状态。
 */
internal class HangupCompletionHandler : CompletionHandler {

    override fun onSuccess() {
        CallLauncher.resetHangingUp()
    }

    override fun onFailure(code: Int, desc: String) {
        CallLauncher.logger.error("hangup failed: code=$code desc=$desc")
        // Reset on failure too, so a failed hangup does not leave the hanging-up state set.
        CallLauncher.resetHangingUp()
    }
}
