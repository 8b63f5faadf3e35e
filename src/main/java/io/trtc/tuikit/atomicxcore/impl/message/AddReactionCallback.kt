/*
 * Adapts an IM SDK result callback to a nullable CompletionHandler, passing failure and success
 * straight through.
 */
package io.trtc.tuikit.atomicxcore.impl.message

import com.tencent.imsdk.v2.V2TIMCallback

import io.trtc.tuikit.atomicxcore.api.CompletionHandler

internal class AddReactionCallback(
    private val completion: CompletionHandler?
) : V2TIMCallback {

    override fun onError(code: Int, desc: String?) {
        // A null description becomes an empty string.
        completion?.onFailure(code, desc.orEmpty())
    }

    override fun onSuccess() {
        completion?.onSuccess()
    }
}
