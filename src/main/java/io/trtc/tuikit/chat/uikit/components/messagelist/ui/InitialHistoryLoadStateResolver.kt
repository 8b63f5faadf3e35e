package io.trtc.tuikit.chat.uikit.components.messagelist.ui

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel.InitialHistoryLoadState

/**
 * Resolves the initial history phase: any message in the list means the history is loaded,
 * otherwise the view model's phase is kept.
 *
 * @param list Current message list.
 * @param state Latest initial-page phase emitted by the view model.
 * @return The phase rendered by the message list view.
 */
internal fun resolveInitialHistoryLoadState(
    list: List<MessageInfo>,
    state: InitialHistoryLoadState,
): InitialHistoryLoadState {
    // An empty list defers to the view model's phase, but a single message forces LOADED whatever
    // phase was emitted.
    if (list.isEmpty()) return state
    return InitialHistoryLoadState.LOADED
}
