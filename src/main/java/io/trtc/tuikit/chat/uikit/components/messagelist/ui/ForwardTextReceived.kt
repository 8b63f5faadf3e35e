/*
 * Opens the forward target selector for non-blank text; null, empty or blank text is ignored.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui

internal fun MessageListView.onForwardTextReceived(text: String?) {
    if (text.isNullOrBlank()) return
    showForwardTargetSelector(
        ForwardTargetSelection(this, text),
        ClearAuxiliaryTextForward(this),
    )
}
