package io.trtc.tuikit.chat.uikit.components.messagelist.ui.reactions

/**
 * View type ids must stay distinct so headers and emoji cells never share holders.
 */
private const val VIEW_TYPE_HEADER = 0
private const val VIEW_TYPE_EMOJI = 1

private const val REACTION_GRID_SPAN_COUNT = 8

private const val PICKER_MIN_HEIGHT_DP = 400

private const val PICKER_MAX_HEIGHT_DP = 520

/**
 * 0.6 means 60 percent of screen height.
 */
private const val PICKER_HEIGHT_SCREEN_RATIO = 0.6f

private const val DRAG_DISMISS_THRESHOLD_RATIO = 0.15f

private const val DRAG_ANIMATION_DURATION_MS = 180L
