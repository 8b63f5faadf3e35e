package io.trtc.tuikit.atomicx.widget.basicwidget.toast

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * Short toast; the style picks the message's leading mark. Safe to call from any thread.
 */
object AtomicToast {
    enum class Style(val mark: String) { INFO(""), SUCCESS("✓ "), WARNING("! "), ERROR("✕ ") }

    @JvmStatic
    @JvmOverloads
    fun show(context: Context, text: String, style: Style = Style.INFO) {
        val appContext = context.applicationContext ?: context
        val task = Runnable { Toast.makeText(appContext, style.mark + text, Toast.LENGTH_SHORT).show() }
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else Handler(Looper.getMainLooper()).post(task)
    }
}
