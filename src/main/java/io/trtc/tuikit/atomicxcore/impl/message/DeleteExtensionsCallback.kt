/*
 * Handles the result of deleting message extensions. An SDK error fails the handler, while per-key
 * failures inside a successful result are only printed.
 */
package io.trtc.tuikit.atomicxcore.impl.message

import com.tencent.imsdk.v2.V2TIMMessageExtensionResult
import com.tencent.imsdk.v2.V2TIMValueCallback

import io.trtc.tuikit.atomicxcore.api.CompletionHandler

internal class DeleteExtensionsCallback(
    private val completion: CompletionHandler?
) : V2TIMValueCallback<List<V2TIMMessageExtensionResult>> {

    override fun onError(code: Int, desc: String?) {
        completion?.onFailure(code, desc.orEmpty())
    }

    override fun onSuccess(resultList: List<V2TIMMessageExtensionResult>?) {
        // Entries with a nonzero resultCode are written to stdout but still end in onSuccess, and
        // a null list logs nothing and also succeeds.
        resultList?.forEach { result ->
            if (result.resultCode != 0) {
                println("[MessageActionStore] Failed to delete extension: key=${result.extension?.extensionKey}, code=${result.resultCode}, message=${result.resultInfo}")
            }
        }
        completion?.onSuccess()
    }
}
