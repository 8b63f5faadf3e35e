/*
 * Holds which surface sits under the input bar as a StateFlow snapshot and notifies a callback on
 * each change. Callers send PanelEvents to dispatch, which computes the next snapshot from the
 * current one, so the result of a toggle depends on what is open.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.ui

import io.trtc.tuikit.chat.uikit.components.messageinput.state.InputSurfaceSnapshot
import io.trtc.tuikit.chat.uikit.components.messageinput.state.InputSurfaceState
import io.trtc.tuikit.chat.uikit.components.messageinput.state.PanelEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Decides what sits under the input bar. Toggling the open panel goes back to the keyboard;
 * toggling another panel opens it; collapse closes everything.
 */
class InputSurfaceCoordinator(private val onChanged: (InputSurfaceSnapshot) -> Unit) {
    private val _state = MutableStateFlow(InputSurfaceSnapshot.NONE)
    val state: StateFlow<InputSurfaceSnapshot> = _state.asStateFlow()

    fun dispatch(event: PanelEvent) {
        val current = _state.value
        // Example: from a state with no panel open, Toggle(EMOJI) opens the emoji panel;
        // Toggle(EMOJI) again gives PANEL_TO_KEYBOARD; Toggle(MORE) while emoji is open switches
        // straight to the more panel.
        val next = when (event) {
            is PanelEvent.Toggle ->
                if (current.surface == InputSurfaceState.PANEL && current.panel == event.panel) {
                    InputSurfaceSnapshot.PANEL_TO_KEYBOARD
                } else {
                    InputSurfaceSnapshot.panel(event.panel)
                }
            PanelEvent.ShowKeyboard -> InputSurfaceSnapshot.KEYBOARD
            PanelEvent.RequestCollapse -> InputSurfaceSnapshot.NONE
        }
        // Repeated events that land on the same snapshot are dropped, so onChanged never fires
        // twice for one state.
        if (next == current) return
        _state.value = next
        // The callback runs synchronously after the flow is updated, so reading state inside it
        // already sees the new value.
        onChanged(next)
    }
}
