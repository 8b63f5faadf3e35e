package io.trtc.tuikit.chat.uikit.components.messageinput.state

/** What sits under the input bar: nothing, the soft keyboard or a panel. */
enum class InputSurfaceState {
    NONE,
    KEYBOARD,
    PANEL,
}

/** The panels the input can open. */
enum class PanelState {
    EMOJI,
    MORE,
}

/** Set while the surface moves from a panel to the keyboard. */
enum class PanelTransitionState {
    IDLE,
    PANEL_TO_KEYBOARD,
}

/** Requests to the input surface coordinator. */
sealed class PanelEvent : InputEvent {
    data class Toggle(val panel: PanelState) : PanelEvent()
    object ShowKeyboard : PanelEvent()
    object RequestCollapse : PanelEvent()
}
