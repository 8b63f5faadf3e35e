package io.trtc.tuikit.chat.uikit.components.messagelist.ui.reactions

private const val CHIP_HORIZONTAL_PADDING_DP = 8

private const val CHIP_VERTICAL_PADDING_DP = 4

private const val CHIP_HORIZONTAL_SPACING_DP = 8

private const val CHIP_VERTICAL_SPACING_DP = 6

private const val CHIP_EMOJI_SIZE_DP = 16

private const val CHIP_CORNER_RADIUS_DP = 12

/**
 * Kept 60 dp below CHIP_MAX_WIDTH_DP (180 − 120).
 */
private const val CHIP_TEXT_MAX_WIDTH_DP = 120

private const val CHIP_MAX_WIDTH_DP = 180

private const val CHIP_DIVIDER_WIDTH_DP = 1

private const val CHIP_DIVIDER_HEIGHT_DP = 14

/**
 * Self chips use stronger alpha than others: background 24 vs 16, divider 64 vs 32.
 */
private const val SELF_CHIP_BG_ALPHA = 24

private const val OTHER_CHIP_BG_ALPHA = 16

private const val SELF_CHIP_DIVIDER_ALPHA = 64

private const val OTHER_CHIP_DIVIDER_ALPHA = 32

private const val REACTION_FADE_IN_DURATION_MS = 200L
