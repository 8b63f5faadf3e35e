package io.trtc.tuikit.chat.uikit.components.search.viewmodel

/** A failed search, as the store reported it. */
data class SearchError(val code: Int, val desc: String)
