/*
 * Follows theme state: each emission sets the root background to the mask color and rebinds the
 * adapter.
 */
package io.trtc.tuikit.chat.uikit.components.imageviewer.ui

import io.trtc.tuikit.atomicx.theme.ThemeStore
import kotlinx.coroutines.flow.collectLatest

internal suspend fun ImageViewerActivity.observeThemeChanges() {
    ThemeStore.shared(this).themeState.collectLatest { themeState ->
        rootView.setBackgroundColor(themeState.currentTheme.tokens.color.bgColorMask)
        // Rebinds all items, since bound views may hold colors from the previous theme.
        adapter.notifyDataSetChanged()
    }
}
