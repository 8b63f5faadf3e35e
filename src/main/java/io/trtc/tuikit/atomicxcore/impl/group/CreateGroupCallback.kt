/*
 * Forwards the SDK's result for group creation to a CreateGroupCompletionHandler, so the handler
 * never gets a null value.
 */
package io.trtc.tuikit.atomicxcore.impl.group

import com.tencent.imsdk.v2.V2TIMValueCallback
import io.trtc.tuikit.atomicxcore.api.group.CreateGroupCompletionHandler

internal class CreateGroupCallback(
    private val completion: CreateGroupCompletionHandler
) : V2TIMValueCallback<String> {

    override fun onSuccess(groupID: String?) {
        // A null group ID reaches the handler as an empty string.
        completion.onSuccess(groupID ?: "")
    }

    override fun onError(code: Int, desc: String?) {
        // A null description is replaced by a fixed failure message.
        completion.onFailure(code, desc ?: "Create group failed")
    }
}
