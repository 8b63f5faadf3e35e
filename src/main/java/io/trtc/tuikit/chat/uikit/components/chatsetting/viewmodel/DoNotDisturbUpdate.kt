/*
 * Acts as a function that returns a copy of a conversation whose receive option is replaced by the
 * stored option, with other fields carried over by copy.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.conversation.ConversationInfo
import io.trtc.tuikit.atomicxcore.api.conversation.ReceiveMessageOption

internal class DoNotDisturbUpdate(
    private val option: ReceiveMessageOption
) : (ConversationInfo) -> ConversationInfo {
    override fun invoke(it: ConversationInfo): ConversationInfo {
        return it.copy(receiveOption = option)
    }
}
