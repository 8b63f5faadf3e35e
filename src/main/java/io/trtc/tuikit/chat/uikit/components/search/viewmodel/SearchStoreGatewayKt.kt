@file:JvmName("SearchStoreGatewayKt")

package io.trtc.tuikit.chat.uikit.components.search.viewmodel

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Both outcomes clear loading; success leaves errorState untouched, so a previous error persists
 * until the caller resets it.
 */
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
            errorState.value = SearchError(code, desc)
        }
    }
