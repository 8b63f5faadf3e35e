/*
 * Completes an IM SDK deletion request. A failure passes its code and description (empty if null)
 * to the optional completion handler. Success first posts the deleted message IDs as
 * "message_delete" and then completes.
 */
package io.trtc.tuikit.atomicxcore.impl.message

import com.tencent.imsdk.v2.V2TIMCallback
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.impl.common.NotificationCenter

internal class DeleteMessagesCallback(
    private val messageIDList: List<String>,
    private val completion: CompletionHandler?
) : V2TIMCallback {
    override fun onError(code: Int, desc: String?) {
        completion?.onFailure(code, desc ?: "")
    }

    override fun onSuccess() {
        NotificationCenter.post(
            "message_delete",
            mapOf("messageIDList" to messageIDList)
        )
        completion?.onSuccess()
    }
}
