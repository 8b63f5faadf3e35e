/*
 * Labels the icon and text pieces whose order CallMessageDisplayPolicy chooses.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui.messagerenderers

internal enum class CallMessageContentPart {
    ICON,
    TEXT
}
