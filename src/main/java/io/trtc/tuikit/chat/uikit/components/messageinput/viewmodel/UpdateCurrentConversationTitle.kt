/*
 * Copies the conversation's title into the view model, and sets it to null when no conversation
 * info is given.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel

import io.trtc.tuikit.atomicxcore.api.conversation.ConversationInfo

internal suspend fun updateCurrentConversationTitle(model: MessageInputViewModel, info: ConversationInfo?) {
        model.currentConversationTitle = info?.title
    }
