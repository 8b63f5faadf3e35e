/*
 * Relays the SDK's dismiss-group result to an optional CompletionHandler. If the handler is null,
 * both outcomes are dropped.
 */
package io.trtc.tuikit.atomicxcore.impl.group

import com.tencent.imsdk.v2.V2TIMCallback
import io.trtc.tuikit.atomicxcore.api.CompletionHandler

internal class DismissGroupCallback(
    private val completion: CompletionHandler?
) : V2TIMCallback {

    override fun onSuccess() {
        completion?.onSuccess()
    }

    override fun onError(code: Int, desc: String?) {
        // The handler never receives a null description.
        completion?.onFailure(code, desc ?: "Dismiss group failed")
    }
}
