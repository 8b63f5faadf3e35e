/*
 * Two fixed grid sizes, six columns and two rows.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui.reactions

object MessageReactionPanelPolicy {

    const val COLUMNS = 6

    const val ROWS = 2

}
