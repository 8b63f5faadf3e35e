/*
 * Chooses call-message layout from the sender side and right-to-left direction.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui.messagerenderers

import io.trtc.tuikit.chat.uikit.components.messagelist.utils.CallStreamMediaType

internal object CallMessageDisplayPolicy {

    fun contentOrder(isSelf: Boolean, isRtl: Boolean = false): List<CallMessageContentPart> {
        // Example: an own message in LTR gives true xor false = true, so text comes before the
        // icon, while an own message in RTL flips back to icon first.
        return if (isSelf xor isRtl) {
            listOf(CallMessageContentPart.TEXT, CallMessageContentPart.ICON)
        } else {
            listOf(CallMessageContentPart.ICON, CallMessageContentPart.TEXT)
        }
    }

    fun shouldMirrorCallIcon(
        isSelf: Boolean,
        streamMediaType: CallStreamMediaType,
        isRtl: Boolean = false
    ): Boolean {
        return when (streamMediaType) {
            // !isSelf binds before xor, so a received message in LTR mirrors the icon, and RTL
            // inverts that.
            CallStreamMediaType.VIDEO, CallStreamMediaType.VOICE -> !isSelf xor isRtl
            else -> false
        }
    }

    fun shouldShowOutsideUnreadDot(isSelf: Boolean, isShowUnreadPoint: Boolean): Boolean {
        return isShowUnreadPoint && !isSelf
    }
}
