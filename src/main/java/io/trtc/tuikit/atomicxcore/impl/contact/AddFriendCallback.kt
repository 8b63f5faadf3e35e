/*
 * Adapts the SDK's add-friend result callback to an optional CompletionHandler, reporting SDK
 * errors and non-zero operation result codes as failures.
 */
package io.trtc.tuikit.atomicxcore.impl.contact

import com.tencent.imsdk.v2.V2TIMFriendOperationResult
import com.tencent.imsdk.v2.V2TIMValueCallback

import io.trtc.tuikit.atomicxcore.api.CompletionHandler

internal class AddFriendCallback(
    private val completion: CompletionHandler?
) : V2TIMValueCallback<V2TIMFriendOperationResult> {
    override fun onError(code: Int, desc: String?) {
        completion?.onFailure(code, desc ?: "Add friend failed")
    }

    override fun onSuccess(result: V2TIMFriendOperationResult?) {
        // A null result counts as code 0, so a missing result still reports success, and a null
        // handler silently drops every outcome.
        val resultCode = result?.resultCode ?: 0
        if (resultCode == 0) {
            completion?.onSuccess()
        } else {
            completion?.onFailure(resultCode, result?.resultInfo ?: "Add friend failed")
        }
    }
}
