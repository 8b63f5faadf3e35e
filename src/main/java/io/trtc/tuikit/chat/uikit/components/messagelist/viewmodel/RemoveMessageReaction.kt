/*
 * Removes one reaction from a message through a message-scoped action store and discards the
 * outcome.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import io.trtc.tuikit.atomicxcore.api.message.MessageActionStore
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

internal fun removeMessageReaction(message: MessageInfo, reactionID: String) {
    MessageActionStore.create(message).removeReaction(reactionID, ReactionRemoveCallback())
}
