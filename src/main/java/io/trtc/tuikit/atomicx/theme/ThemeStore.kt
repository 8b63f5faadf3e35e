package io.trtc.tuikit.atomicx.theme

import android.content.Context
import io.trtc.tuikit.atomicx.theme.tokens.ColorTokens
import io.trtc.tuikit.atomicx.theme.tokens.ThemeTokens
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the app-wide theme; views read it once or collect it to follow theme switches.
 */
class ThemeStore private constructor() {
    private val state = MutableStateFlow(ThemeState(Theme(LIGHT, ThemeTokens(ColorTokens.LIGHT))))
    val themeState: StateFlow<ThemeState> = state

    companion object {
        const val LIGHT = "light"
        private val instance by lazy { ThemeStore() }

        @JvmStatic
        fun shared(context: Context): ThemeStore = instance
    }
}
