package io.trtc.tuikit.chat.uikit.components.search.viewmodel

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.search.SearchOption
import io.trtc.tuikit.atomicxcore.api.search.SearchState
import io.trtc.tuikit.atomicxcore.api.search.SearchType

interface SearchStoreGateway {
    val state: SearchState

    /**
     * Completion defaults to null, so callers can start a search without hearing whether it
     * succeeded or failed.
     */
    fun search(
        keywordList: List<String>,
        option: SearchOption,
        completion: CompletionHandler? = null,
    )

    fun searchMore(
        searchType: SearchType,
        completion: CompletionHandler? = null,
    )
}
