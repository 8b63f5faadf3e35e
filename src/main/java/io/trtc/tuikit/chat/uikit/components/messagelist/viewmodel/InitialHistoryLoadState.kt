/*
 * Three states of the first history load: loading, loaded, failed.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

internal enum class InitialHistoryLoadState {
    LOADING,
    LOADED,
    FAILED,
}
