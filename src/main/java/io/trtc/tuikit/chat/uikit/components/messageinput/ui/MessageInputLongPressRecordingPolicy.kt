/*
 * Decides whether a long press should arm voice recording: only when long-press-to-talk is
 * enabled, the input has no text, the mode is TEXT and the surface state is NONE.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.ui

import io.trtc.tuikit.chat.uikit.components.messageinput.state.InputMode
import io.trtc.tuikit.chat.uikit.components.messageinput.state.InputSurfaceState

internal object MessageInputLongPressRecordingPolicy {

    fun shouldArmRecording(
        inputMode: InputMode,
        surface: InputSurfaceState,
        isLongPressToTalkEnabled: Boolean,
        hasInputText: Boolean,
    ): Boolean =
        isLongPressToTalkEnabled &&
            !hasInputText &&
            inputMode == InputMode.TEXT &&
            surface == InputSurfaceState.NONE
}
