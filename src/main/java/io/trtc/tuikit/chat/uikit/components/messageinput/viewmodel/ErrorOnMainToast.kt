/*
 * Wraps a context and a message so the pair can be passed on as an action that shows an
 * error-style toast.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel

import android.content.Context
import io.trtc.tuikit.atomicx.widget.basicwidget.toast.AtomicToast

private class ErrorOnMainToast(
    private val context: Context,
    private val message: String
) : () -> Unit {
    override fun invoke() {
        AtomicToast.show(context, message, AtomicToast.Style.ERROR)
    }
}
