/*
 * Turns each upstream value, cast to a nullable ConversationInfo, into a muted flag taken from its
 * receive option and sends that flag downstream.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.conversation.ConversationInfo
import io.trtc.tuikit.atomicxcore.api.conversation.ReceiveMessageOption
import kotlinx.coroutines.flow.FlowCollector

internal class ReceiveOptionMutedCollector<T>(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Any set receive option other than RECEIVE counts as muted.
        val muted = (value as ConversationInfo?)?.let { info ->
            info.receiveOption?.let { it != ReceiveMessageOption.RECEIVE } ?: false
        } ?: false
        // A null conversation or a null receive option gives false, the same result as RECEIVE.
        collector.emit(muted)
    }
}
