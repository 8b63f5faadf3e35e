/*
 * Wraps the view model's shouldDisplayMessage as a plain predicate object through interface
 * delegation.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

internal class ShouldDisplayMessageFilter(
  private val viewModel: MessageListViewModel,
) : (MessageInfo) -> Boolean by viewModel::shouldDisplayMessage
