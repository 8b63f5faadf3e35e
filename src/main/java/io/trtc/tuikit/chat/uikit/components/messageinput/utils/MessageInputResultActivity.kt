/*
 * Relays one activity result through a static slot. start stores the intent and callback in
 * pending and launches this host; onCreate takes the pair, clears the slot and forwards the
 * intent. deliver clears the callback before finishing and invoking it, so each callback runs at
 * most once. If the launch throws, for example because no app handles the intent, the callback
 * gets RESULT_CANCELED with null data.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * An invisible activity that starts one intent for a result (camera, document picker) and hands
 * the result to the callback given to [start], for views that have no activity result API.
 */
class MessageInputResultActivity : Activity() {
    private var callback: ((Int, Intent?) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a pending request, such as after a recreation, the host closes at once.
        val request = pending ?: run { finish(); return }
        pending = null
        callback = request.second
        try {
            startActivityForResult(request.first, REQUEST_CODE)
        } catch (e: RuntimeException) {
            deliver(RESULT_CANCELED, null)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes are ignored and leave the host open.
        if (requestCode == REQUEST_CODE) deliver(resultCode, data)
    }

    private fun deliver(resultCode: Int, data: Intent?) {
        val current = callback
        callback = null
        finish()
        current?.invoke(resultCode, data)
    }

    companion object {
        private const val REQUEST_CODE = 0x4d49
        private var pending: Pair<Intent, (Int, Intent?) -> Unit>? = null

        fun start(context: Context, intent: Intent, onResult: (Int, Intent?) -> Unit) {
            pending = intent to onResult
            val host = Intent(context, MessageInputResultActivity::class.java)
            if (context !is Activity) host.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(host)
        }
    }
}
