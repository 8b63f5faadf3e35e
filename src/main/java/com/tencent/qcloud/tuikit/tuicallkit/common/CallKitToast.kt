package com.tencent.qcloud.tuikit.tuicallkit.common

import android.os.Handler
import android.os.Looper
import android.widget.Toast

/** Short toast on the application context, posted to the main thread from any thread. */
object CallKitToast {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun show(message: String) {
        val context = CallKitContext.requireContext()
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        } else {
            mainHandler.post { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
        }
    }
}
