package io.trtc.tuikit.atomicx.theme.tokens

/**
 * The design tokens of one theme.
 */
data class ThemeTokens(val color: ColorTokens)
