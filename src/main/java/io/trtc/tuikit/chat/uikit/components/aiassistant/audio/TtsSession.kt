package io.trtc.tuikit.chat.uikit.components.aiassistant.audio

import android.util.Log
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMStreamElem
import com.tencent.imsdk.v2.V2TIMTTSVoiceFormat

/**
 * File-private, so TtsSession logs with its own literal.
 */
private const val TAG: String = "TtsSession"

/**
 * One server-TTS session bound to a single bot message: binding takes that message's
 * stream elem and calls startTTS on it.
 */
class TtsSession {
    private var msgId: String? = null
    private var elem: V2TIMStreamElem? = null

    /** The message currently bound, or null. */
    val boundMsgId: String? get() = msgId

    /**
     * Starts server TTS for [message]. Returns false when the message has no stream elem;
     * [onStarted]/[onFailed] report the startTTS callback. This class has no dedupe of its own.
     */
    fun startFor(
        message: V2TIMMessage,
        onStarted: () -> Unit,
        onFailed: (Int, String) -> Unit,
    ): Boolean {
        // Without a stream elem the previous binding is kept unchanged.
        val se = message.streamElem ?: return false
        val format = V2TIMTTSVoiceFormat().apply {
            setVoiceID("")
            setSpeed(1.0f)
        }
        Log.i("TtsSession", "bind $msgId -> ${message.msgID}")
        // This replaces any earlier binding without calling stopTTS on it. stop() then reaches
        // only this elem.
        msgId = message.msgID
        elem = se
        // The binding is set before startTTS, so stop() works while the start is still pending.
        se.startTTS(format, object : V2TIMCallback {
            override fun onSuccess() {
                Log.i("TtsSession", "TTS started for ${message.msgID}")
                // These callbacks capture this message, so they may fire after stop() or after a
                // rebind.
                onStarted()
            }
            override fun onError(code: Int, desc: String?) {
                Log.w("TtsSession", "startTTS failed: $code $desc")
                onFailed(code, desc.orEmpty())
            }
        })
        return true
    }

    /** Stops and drops the current session. */
    fun stop() {
        // Does nothing when no session is bound.
        val se = elem ?: return
        Log.i("TtsSession", "unbind $msgId")
        // Cleared before stopTTS. A failed stop is only logged.
        elem = null
        msgId = null
        se.stopTTS(object : V2TIMCallback {
            override fun onSuccess() {
                Log.i("TtsSession", "TTS stopped")
            }
            override fun onError(code: Int, desc: String?) {
                Log.w("TtsSession", "stopTTS failed: $code $desc")
            }
        })
    }
}
