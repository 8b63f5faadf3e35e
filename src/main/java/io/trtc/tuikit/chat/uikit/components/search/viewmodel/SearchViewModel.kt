/*
 * Wraps a SearchStore behind SearchStoreGateway and runs searches from free text, exposing loading
 * and the last error as state flows. search splits the text into words and passes them on with a
 * default SearchOption, and searchMore pages through one SearchType. Both set loading before
 * calling the gateway. Both pass a completion built by searchCompletion from the same two flows,
 * so the view model and its callbacks share that state.
 */
package io.trtc.tuikit.chat.uikit.components.search.viewmodel

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.search.SearchOption
import io.trtc.tuikit.atomicxcore.api.search.SearchState
import io.trtc.tuikit.atomicxcore.api.search.SearchStore
import io.trtc.tuikit.atomicxcore.api.search.SearchType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** SearchStore seen through the gateway. */
class SearchStoreAdapter(private val store: SearchStore = SearchStore.create()) : SearchStoreGateway {
    /**
     * The store's state is read on every access, not kept as a copy.
     */
    override val state: SearchState get() = store.state

    override fun search(keywordList: List<String>, option: SearchOption, completion: CompletionHandler?) =
        store.search(keywordList, option, completion)

    override fun searchMore(searchType: SearchType, completion: CompletionHandler?) =
        store.searchMore(searchType, completion)
}

/**
 * Runs searches on the gateway; a new search clears the last error. Blank keywords search nothing.
 */
class SearchViewModel(val gateway: SearchStoreGateway = SearchStoreAdapter()) {
    private val loadingState = MutableStateFlow(false)
    private val errorState = MutableStateFlow<SearchError?>(null)
    val isLoading: StateFlow<Boolean> = loadingState
    val error: StateFlow<SearchError?> = errorState

    fun search(keyword: String) {
        // Trimming and splitting on runs of whitespace turn "  foo   bar " into [foo, bar]; the
        // filter drops the lone empty string that an all-blank input splits into.
        val words = keyword.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return
        loadingState.value = true
        errorState.value = null
        gateway.search(words, SearchOption(), searchCompletion(loadingState, errorState))
    }

    fun searchMore(type: SearchType) {
        loadingState.value = true
        // Unlike search, this leaves any earlier error in place.
        gateway.searchMore(type, searchCompletion(loadingState, errorState))
    }
}
