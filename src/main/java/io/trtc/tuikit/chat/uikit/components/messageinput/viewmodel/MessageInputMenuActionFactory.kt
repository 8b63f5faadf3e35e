/*
 * Builds the entries of the message input's action menu. The factory reads the visibility flags
 * and the action customizer from the config. It gets the default entries from
 * buildDefaultMessageInputMenuActions, using labels from the Android context and the given
 * callbacks. It then passes those defaults, with a context holding the Android context and
 * conversation ID, to applyMessageInputActionCustomizer, which returns the final list.
 */
@file:JvmName("MessageInputMenuActionFactoryKt")

package io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel

import android.content.Context
import io.trtc.tuikit.chat.uikit.components.common.uicustom.CustomEditor
import io.trtc.tuikit.chat.uikit.components.common.uicustom.Customizer
import io.trtc.tuikit.chat.uikit.components.messageinput.config.MessageInputConfigProtocol
import io.trtc.tuikit.chat.uikit.components.messageinput.data.MessageInputMenuAction
import io.trtc.tuikit.chat.uikit.components.messageinput.data.MessageInputMenuActionContext

internal class MessageInputMenuActionFactory(
    private val config: MessageInputConfigProtocol,
    private val callbacks: MessageInputMenuActionCallbacks,
) {
    /**
     * Labels, defaults and the action context are all rebuilt on every call, so each call returns
     * a new list for the given conversation.
     */
    fun create(context: Context, conversationID: String): List<MessageInputMenuAction> {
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

/**
 * Entries are added in a fixed order: album, then take-photo and record-video, then file, then
 * video call, then audio call. With all three flags false the result is just album and file; with
 * all three true it has six entries. Icons come from MessageInputMenuActionIcons.defaults() unless
 * a caller passes its own.
 */
internal fun buildDefaultMessageInputMenuActions(
    isShowPhotoTaker: Boolean,
    isShowVideoCall: Boolean,
    isShowAudioCall: Boolean,
    labels: MessageInputMenuActionLabels,
    callbacks: MessageInputMenuActionCallbacks,
    icons: MessageInputMenuActionIcons = MessageInputMenuActionIcons.defaults(),
): List<MessageInputMenuAction> {
    val actions = mutableListOf<MessageInputMenuAction>()

    actions += MessageInputMenuAction(
        ID = "messageInput.album",
        title = labels.album,
        iconResID = icons.album,
        action = callbacks.onPickMedia,
    )

    // This one flag controls both the take-photo and the record-video entries, so they are shown
    // or hidden together.
    if (isShowPhotoTaker) {
        actions += MessageInputMenuAction(
            ID = "messageInput.takePhoto",
            title = labels.takePhoto,
            iconResID = icons.takePhoto,
            action = callbacks.onCaptureImage,
        )
        actions += MessageInputMenuAction(
            ID = "messageInput.recordVideo",
            title = labels.recordVideo,
            iconResID = icons.recordVideo,
            action = callbacks.onRecordVideo,
        )
    }

    actions += MessageInputMenuAction(
        ID = "messageInput.file",
        title = labels.file,
        iconResID = icons.file,
        action = callbacks.onPickFile,
    )

    if (isShowVideoCall) {
        actions += MessageInputMenuAction(
            ID = "messageInput.videoCall",
            title = labels.videoCall,
            iconResID = icons.videoCall,
            action = callbacks.onStartVideoCall,
        )
    }

    if (isShowAudioCall) {
        actions += MessageInputMenuAction(
            ID = "messageInput.audioCall",
            title = labels.audioCall,
            iconResID = icons.audioCall,
            action = callbacks.onStartAudioCall,
        )
    }

    return actions
}

internal fun applyMessageInputActionCustomizer(
    actionContext: MessageInputMenuActionContext,
    defaults: List<MessageInputMenuAction>,
    customizer: Customizer<MessageInputMenuActionContext, MessageInputMenuAction>?,
): List<MessageInputMenuAction> {
    // With no customizer, the defaults list itself is returned, not a copy.
    if (customizer == null) return defaults
    // The editor is seeded with the action context and the defaults, and customize runs on it
    // before build produces the returned list.
    return CustomEditor(actionContext, defaults).also { editor ->
        customizer.customize(editor)
    }.build()
}
