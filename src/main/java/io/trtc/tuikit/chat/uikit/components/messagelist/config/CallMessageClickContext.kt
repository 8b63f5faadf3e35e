package io.trtc.tuikit.chat.uikit.components.messagelist.config

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.chat.uikit.components.messagelist.utils.CallMessageModel

/** Handed to the call-record click listener: the tapped record and a way to call someone. */
class CallMessageClickContext(
    val message: MessageInfo,
    val callModel: CallMessageModel,
    private val onStartCall: (String) -> Unit,
) {
    fun startCall(userID: String) {
        onStartCall(userID)
    }
}
