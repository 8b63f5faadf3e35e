/*
 * Passes the current theme's color tokens on to applyThemeColors.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import io.trtc.tuikit.atomicx.theme.ThemeState

internal fun C2CChatSettingView.applyThemeState(state: ThemeState) {
    applyThemeColors(state.currentTheme.tokens.color)
}
