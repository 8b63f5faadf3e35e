/*
 * Chooses an action's shown title: a non-empty literal title wins, then a nonzero string resource,
 * else an empty string.
 */
package io.trtc.tuikit.chat.uikit.components.conversationlist.model

internal fun resolveConversationActionTitle(
    title: String,
    titleResID: Int,
    getString: (Int) -> String,
): String = when {
    title.isNotEmpty() -> title
    titleResID == 0 -> ""
    else -> getString(titleResID)
}
