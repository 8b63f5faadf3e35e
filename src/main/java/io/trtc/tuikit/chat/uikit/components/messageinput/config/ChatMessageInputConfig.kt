/*
 * Holds the message input's settings: each constructor flag falls back to a fixed default when
 * null, and mutable hooks (initial text, the send button's red dot, appearance, action customizer)
 * can be set after construction. @JvmOverloads produces Java constructors that leave trailing
 * arguments unset.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.config

import io.trtc.tuikit.chat.uikit.components.common.uicustom.CustomEditor
import io.trtc.tuikit.chat.uikit.components.common.uicustom.Customizer
import io.trtc.tuikit.chat.uikit.components.messageinput.data.MessageInputMenuAction
import io.trtc.tuikit.chat.uikit.components.messageinput.data.MessageInputMenuActionContext
import io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel.AUDIO_MAX_RECORD_TIME

/**
 * The input's options; a null argument keeps the default (everything shown except the calls).
 */
class ChatMessageInputConfig @JvmOverloads constructor(
    isShowAudio: Boolean? = null,
    isShowEmoji: Boolean? = null,
    isShowAudioCall: Boolean? = null,
    isShowVideoCall: Boolean? = null,
    isShowMore: Boolean? = null,
    isShowPhotoPicker: Boolean? = null,
    isShowPhotoTaker: Boolean? = null,
    isShowFile: Boolean? = null,
    enableMention: Boolean? = null,
    enableRealtimeVoiceToText: Boolean? = null,
    audioMaxRecordDurationMs: Int? = null,
) : MessageInputConfigProtocol {
    /**
     * The constructor argument isShowAudio feeds the protocol's isShowAudioRecorder.
     */
    override val isShowAudioRecorder: Boolean = isShowAudio ?: true
    override val isShowEmoji: Boolean = isShowEmoji ?: true
    /**
     * Audio and video call buttons are off unless explicitly enabled; every other flag defaults to
     * true.
     */
    override val isShowAudioCall: Boolean = isShowAudioCall ?: false
    override val isShowVideoCall: Boolean = isShowVideoCall ?: false
    override val isShowMore: Boolean = isShowMore ?: true
    /**
     * isShowPhotoPicker and isShowFile are not part of MessageInputConfigProtocol, so only code
     * holding this class sees them.
     */
    val isShowPhotoPicker: Boolean = isShowPhotoPicker ?: true
    override val isShowPhotoTaker: Boolean = isShowPhotoTaker ?: true
    val isShowFile: Boolean = isShowFile ?: true
    override val enableMention: Boolean = enableMention ?: true
    override val enableRealtimeVoiceToText: Boolean = enableRealtimeVoiceToText ?: true
    /**
     * With no value given, the cap comes from the view model's AUDIO_MAX_RECORD_TIME.
     */
    override val audioMaxRecordDurationMs: Int = audioMaxRecordDurationMs ?: AUDIO_MAX_RECORD_TIME

    override var initialInputText: String? = null
    override var shouldShowSendButtonRedDot: (() -> Boolean)? = null
    override var onSendButtonRedDotClick: (() -> Unit)? = null
    override var appearance: MessageInputAppearance? = null
    override var actionCustomizer: Customizer<MessageInputMenuActionContext, MessageInputMenuAction>? = null

    /**
     * Edits the more panel's actions (add, replace by ID) after the defaults are built.
     */
    fun customizeActions(block: (CustomEditor<MessageInputMenuActionContext, MessageInputMenuAction>) -> Unit) {
        // Each call replaces any earlier customizer, because it assigns the field.
        actionCustomizer = Customizer { editor -> block(editor) }
    }
}
