/*
 * Wraps an integer template ID in an inline value class and exposes four preset instances as
 * companion constants.
 */
package io.trtc.tuikit.atomicxcore.api.live

@JvmInline
value class CoGuestLayoutTemplate(val templateId: Int) {
    companion object {
        val dynamicLayout = CoGuestLayoutTemplate(600)
        val floatLayout = CoGuestLayoutTemplate(601)

        val gridLayout = CoGuestLayoutTemplate(800)
        val columnLayout = CoGuestLayoutTemplate(801)
    }
}
