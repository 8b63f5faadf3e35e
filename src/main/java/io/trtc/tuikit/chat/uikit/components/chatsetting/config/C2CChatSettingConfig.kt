package io.trtc.tuikit.chat.uikit.components.chatsetting.config

/**
 * Options of the one-to-one chat settings page.
 */
class C2CChatSettingConfig {
    /** Shows the video call button (when the host gives a video call callback). */
    var showVideoCall: Boolean = true
}
