/*
 * Applies the theme's color tokens first, then calls refreshViewState so the refresh runs after
 * the new colors are set.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import io.trtc.tuikit.atomicx.theme.ThemeState

internal suspend fun GroupChatSettingView.applyThemeState(state: ThemeState) {
    applyThemeColors(state.currentTheme.tokens.color)
    refreshViewState()
}
