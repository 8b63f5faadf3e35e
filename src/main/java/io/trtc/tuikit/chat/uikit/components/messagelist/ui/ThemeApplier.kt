/*
 * Repaints the message list for a new theme, using the configured default background before the
 * top bar color.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui

import io.trtc.tuikit.atomicx.theme.ThemeState

/** Applies message-list-owned theme colors and repaints theme-dependent message row styling. */
internal fun MessageListView.applyThemeState(state: ThemeState) {
    val colors = state.currentTheme.tokens.color
    backgroundView.setDefaultBackgroundColor(
        config.defaultBackgroundColor ?: colors.bgColorTopBar,
    )
    applyFloatingEntryTheme()
    listenPlaybackBar.applyColors(colors)
    initialHistoryStatusView.setBackgroundColor(colors.bgColorOperate)
    initialHistoryStatusView.setTextColor(colors.textColorSecondary)
    // Rows are rebound so theme-dependent styling picks up the new colors, then alignment is
    // requested again.
    adapter.notifyDataSetChanged()
    alignmentController.requestAlignment()
}
