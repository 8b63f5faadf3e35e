/*
 * Declares the settings a message input reads: which controls show, recording and voice-to-text
 * switches, send-button red-dot callbacks, initial text, a menu-action customizer and appearance.
 * Seven flags have no default and each implementer must supply them; every other property has a
 * default getter that an implementer may override.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.config

import io.trtc.tuikit.chat.uikit.components.common.uicustom.Customizer
import io.trtc.tuikit.chat.uikit.components.messageinput.data.MessageInputMenuAction
import io.trtc.tuikit.chat.uikit.components.messageinput.data.MessageInputMenuActionContext
import io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel.AUDIO_MAX_RECORD_TIME

interface MessageInputConfigProtocol {
    val isShowAudioRecorder: Boolean
    val isShowEmoji: Boolean
    val isShowPhotoTaker: Boolean
    val isShowAudioCall: Boolean
    val isShowVideoCall: Boolean
    val enableLongPressToTalk: Boolean
        get() = true

    val isShowMore: Boolean
    val enableMention: Boolean
    val keepSendButtonVisible: Boolean
        get() = false
    
    /**
     * Both red-dot hooks default to null rather than a no-op lambda, so callers must null-check
     * before invoking them.
     */
    val shouldShowSendButtonRedDot: (() -> Boolean)?
        get() = null
    val onSendButtonRedDotClick: (() -> Unit)?
        get() = null
    val initialInputText: String?
        get() = null
    val enableRealtimeVoiceToText: Boolean
        get() = true

    val enableSendRecordedVoice: Boolean
        get() = true

    /**
     * Implementers that keep this default all take the shared AUDIO_MAX_RECORD_TIME constant, so
     * changing it changes them together.
     */
    val audioMaxRecordDurationMs: Int
        get() = AUDIO_MAX_RECORD_TIME

    val actionCustomizer: Customizer<MessageInputMenuActionContext, MessageInputMenuAction>?
        get() = null

    val appearance: MessageInputAppearance?
        get() = null
}
