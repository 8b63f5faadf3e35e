package io.trtc.tuikit.atomicx.theme

import io.trtc.tuikit.atomicx.theme.tokens.ThemeTokens

/**
 * A named theme and its tokens.
 */
data class Theme(val name: String, val tokens: ThemeTokens)

data class ThemeState(val currentTheme: Theme)
