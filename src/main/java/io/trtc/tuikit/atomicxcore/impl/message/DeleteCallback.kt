/*
 * When deletion of one message succeeds, posts a message_delete event carrying that ID and then
 * completes the handler; on an error no event is posted.
 */
package io.trtc.tuikit.atomicxcore.impl.message

import com.tencent.imsdk.v2.V2TIMCallback

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.impl.common.NotificationCenter

internal class DeleteCallback(
    private val msgId: String,
    private val completion: CompletionHandler?
) : V2TIMCallback {

    override fun onError(code: Int, desc: String?) {
        completion?.onFailure(code, desc.orEmpty())
    }

    override fun onSuccess() {
        // The single ID is wrapped in a one-element list because the event key holds an ID list.
        val deleteEvent: Map<String, Any> = mapOf(
            "messageIDList" to listOf(msgId)
        )
        NotificationCenter.post("message_delete", deleteEvent)
        completion?.onSuccess()
    }
}
