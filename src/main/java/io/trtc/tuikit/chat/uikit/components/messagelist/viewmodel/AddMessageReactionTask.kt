/*
 * Adds one reaction to one message through a store built from that message; failures reach the
 * view model's reaction-failure toast, and success does nothing.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import io.trtc.tuikit.atomicxcore.api.message.MessageActionStore
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

internal class AddMessageReactionTask(
  private val viewModel: MessageListViewModel,
  private val message: MessageInfo,
  private val reactionID: String,
) {
  fun execute() {
    MessageActionStore.create(message)
      .addReaction(
        reactionID,
        ReactionCompletionHandler(viewModel),
      )
  }
}
