package io.trtc.tuikit.chat.uikit.components.common

import android.content.Context
import android.view.View

object RtlUtils {
    /**
     * Check whether current locale layout direction is RTL.
     */
    fun isLocaleRtl(context: Context): Boolean {
        // Reads the locale direction from the configuration, not any single view's
        // layoutDirection.
        return context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
    }
}
