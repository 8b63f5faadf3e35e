package io.trtc.tuikit.chat.uikit.components.common

import io.trtc.tuikit.atomicx.common.util.NotifyParams
import io.trtc.tuikit.atomicx.common.util.TUIEventBus

/**
 * Asks the call kit (subscribed on the event bus) to start a call.
 */
object AtomicCallEventPublisher {
    private const val EVENT_START_CALL = "call.startCall"

    /** mediaType is "audio" or "video"; groupID is set for a group call. */
    fun publishStartCall(userIDs: List<String>, mediaType: String, groupID: String?) {
        val data = mutableMapOf<String, Any?>("participantIds" to userIDs, "mediaType" to mediaType)
        if (!groupID.isNullOrEmpty()) data["chatGroupId"] = groupID
        TUIEventBus.shared.notify(EVENT_START_CALL, null, NotifyParams(data))
    }
}
