package io.trtc.tuikit.chat.uikit.components.messagelist.ui.reactions

private const val REACTION_USERS_PAGE_SIZE = 20

/**
 * A quarter of REACTION_USERS_PAGE_SIZE (5 of 20).
 */
private const val REACTION_LIST_PREFETCH_THRESHOLD = 5
