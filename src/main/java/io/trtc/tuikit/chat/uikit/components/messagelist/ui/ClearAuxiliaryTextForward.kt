package io.trtc.tuikit.chat.uikit.components.messagelist.ui

/** Clears the auxiliary forward text held by the view model. */
internal class ClearAuxiliaryTextForward(private val view: MessageListView) : () -> Unit {
    /**
     * Implements a no-argument callback so it can be passed wherever a () -> Unit is expected.
     */
    override fun invoke() {
        view.viewModel.clearAuxiliaryTextForward()
    }
}
