/*
 * Completion callback for answering or rejecting an incoming call: on success and on failure it
 * resets CallLauncher's answering state, and a failure is also logged.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import kotlinx.coroutines.launch

class RespondIncomingHandler internal constructor(
    private val accept: Boolean
) : CompletionHandler {

    override fun onSuccess() {
        CallLauncher.resetAnswering()
    }

    override fun onFailure(code: Int, desc: String) {
        CallLauncher.logger.error("respondIncoming(accept=$accept) failed: code=$code desc=$desc")
        // Only a failed accept shows a toast; the task suspends, so it is launched on
        // CallLauncher.scope.
        if (accept) {
            CallLauncher.scope.launch {
                RespondIncomingFailureTask(code).run()
            }
        }
        CallLauncher.resetAnswering()
    }
}
