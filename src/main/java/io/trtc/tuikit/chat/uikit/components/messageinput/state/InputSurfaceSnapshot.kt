/*
 * Immutable pairing of the visible input surface, its open panel and any panel transition, with
 * ready-made presets.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.state

data class InputSurfaceSnapshot(
    val surface: InputSurfaceState = InputSurfaceState.NONE,
    val panel: PanelState? = null,
    val transition: PanelTransitionState = PanelTransitionState.IDLE,
) {
    /**
     * Construction throws IllegalArgumentException on a mismatch, e.g. surface PANEL with a null
     * panel.
     */
    init {
        // A panel is set exactly when the surface is PANEL.
        require(surface != InputSurfaceState.PANEL || panel != null)
        require(surface == InputSurfaceState.PANEL || panel == null)
    }

    companion object {
        val NONE = InputSurfaceSnapshot(surface = InputSurfaceState.NONE)
        val KEYBOARD = InputSurfaceSnapshot(surface = InputSurfaceState.KEYBOARD)
        /**
         * Keyboard surface tagged with the panel-to-keyboard transition, unlike KEYBOARD, whose
         * transition stays IDLE.
         */
        val PANEL_TO_KEYBOARD = InputSurfaceSnapshot(
            surface = InputSurfaceState.KEYBOARD,
            transition = PanelTransitionState.PANEL_TO_KEYBOARD,
        )

        /**
         * The panel is non-null, so the init checks always pass; transition defaults to IDLE.
         */
        fun panel(
            panel: PanelState,
            transition: PanelTransitionState = PanelTransitionState.IDLE,
        ) = InputSurfaceSnapshot(surface = InputSurfaceState.PANEL, panel = panel, transition = transition)
    }
}
