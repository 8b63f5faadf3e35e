package io.trtc.tuikit.chat.uikit.components.messagelist.model

/** Whether an older or a newer page is being loaded. */
data class LoadingState(
    val isLoadingOlder: Boolean = false,
    val isLoadingNewer: Boolean = false,
)
