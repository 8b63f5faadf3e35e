package io.trtc.tuikit.atomicxcore.api.search

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.impl.search.SearchStoreImpl

/**
 * Search Store
 *
 * This is the public interface for the search store, providing methods to query search results.
 *
 * ## Usage
 *
 * ```kotlin
 * val searchStore = SearchStore.create()
 *
 * // Search with keywords
 * searchStore.search(listOf("keyword1", "keyword2"))
 * ```
 */
abstract class SearchStore {
    /**
     * Each call returns a new SearchStoreImpl, so separate callers never share state or results.
     */
    companion object {
        /**
         * JvmStatic lets Java call SearchStore.create() without going through Companion.
         */
        @JvmStatic
        fun create(): SearchStore = SearchStoreImpl()
    }

    /** State for reactive data observation */
    abstract val state: SearchState

    /** Execute search */
    abstract fun search(keywordList: List<String>, option: SearchOption = SearchOption(), completion: CompletionHandler? = null)

    /** Load more results for specified type */
    abstract fun searchMore(searchType: SearchType, completion: CompletionHandler? = null)
}
