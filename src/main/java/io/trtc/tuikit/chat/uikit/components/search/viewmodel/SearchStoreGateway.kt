/*
 * Declares a search gateway exposing a SearchState with search and searchMore calls, and builds a
 * CompletionHandler that reports outcomes into caller-owned flows, clearing the loading flag on
 * either outcome.
 */
@file:JvmName("SearchStoreGatewayKt")

package io.trtc.tuikit.chat.uikit.components.search.viewmodel

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.search.SearchOption
import io.trtc.tuikit.atomicxcore.api.search.SearchState
import io.trtc.tuikit.atomicxcore.api.search.SearchType
import kotlinx.coroutines.flow.MutableStateFlow

interface SearchStoreGateway {
    val state: SearchState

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

fun searchCompletion(
    loadingState: MutableStateFlow<Boolean>,
    errorState: MutableStateFlow<SearchError?>,
): CompletionHandler =
    object : CompletionHandler {
        override fun onSuccess() {
            loadingState.value = false
        }

        override fun onFailure(
            code: Int,
            desc: String,
        ) {
            loadingState.value = false
            // Only failure writes errorState; onSuccess leaves any earlier SearchError in place,
            // so resetting it before a new search is up to the caller.
            errorState.value = SearchError(code, desc)
        }
    }
