/*
 * Two view layers tied to integer codes, with a lookup from code to layer.
 */
package io.trtc.tuikit.atomicxcore.api.view

import kotlin.jvm.JvmStatic

enum class ViewLayer (val value: Int) {
    FOREGROUND(0),
    BACKGROUND(1);

    companion object {
        private val valueMap = entries.associateBy { it.value }
        @JvmStatic
        fun parse(value: Int): ViewLayer {
            // Unknown codes such as 5 fall back to FOREGROUND rather than failing.
            return valueMap[value] ?: FOREGROUND
        }
    }
}
