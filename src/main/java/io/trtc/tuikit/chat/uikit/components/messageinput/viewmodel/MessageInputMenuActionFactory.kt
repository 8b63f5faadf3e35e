package io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel

import android.content.Context
import io.trtc.tuikit.chat.uikit.components.messageinput.config.MessageInputConfigProtocol
import io.trtc.tuikit.chat.uikit.components.messageinput.data.MessageInputMenuAction
import io.trtc.tuikit.chat.uikit.components.messageinput.data.MessageInputMenuActionContext

/**
 * Builds the input menu actions for one conversation from the config's show flags, then hands them
 * to the config's customizer.
 */
internal class MessageInputMenuActionFactory(
    private val config: MessageInputConfigProtocol,
    private val callbacks: MessageInputMenuActionCallbacks,
) {
    fun create(context: Context, conversationID: String): List<MessageInputMenuAction> {
        // Labels are resolved from the given context on every call, not cached in this factory.
        val labels = MessageInputMenuActionLabels.from(context)
        val defaults = buildDefaultMessageInputMenuActions(
            isShowPhotoTaker = config.isShowPhotoTaker,
            isShowVideoCall = config.isShowVideoCall,
            isShowAudioCall = config.isShowAudioCall,
            labels = labels,
            callbacks = callbacks,
        )
        return applyMessageInputActionCustomizer(
            actionContext = MessageInputMenuActionContext(
                context = context,
                conversationID = conversationID,
            ),
            defaults = defaults,
            customizer = config.actionCustomizer,
        )
    }
}
