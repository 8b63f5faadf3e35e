/*
 * Adapts an IM SDK callback to an optional CompletionHandler, forwarding success and failure; a
 * null error description becomes an empty string.
 */
package io.trtc.tuikit.atomicxcore.impl.message

import com.tencent.imsdk.v2.V2TIMCallback

import io.trtc.tuikit.atomicxcore.api.CompletionHandler

class SendReadReceiptsCallback(
    private val completion: CompletionHandler? = null
) : V2TIMCallback {

    override fun onError(code: Int, desc: String?) {
        completion?.onFailure(code, desc ?: "")
    }

    override fun onSuccess() {
        completion?.onSuccess()
    }
}
