/*
 * Manages one realtime speech-to-text session over the IM SDK's experimental API, from start
 * request through audio feeding to stop. start() sends the start call and arms a timeout; exactly
 * one of success, error or timeout reports to the Listener, because each settles only if the
 * generation counter has not moved since the request. Once a session ID is known, pushPacket()
 * buffers audio and flush() sends it in batches. stop() and noteRemoteFinished() end the session
 * locally. The static parseNotify() turns SDK notifications into Transcript values.
 */
package io.trtc.tuikit.chat.uikit.components.aiassistant.audio

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMValueCallback
import io.trtc.tuikit.chat.uikit.components.aiassistant.AIConstants

private const val TAG = "AsrSession"

/**
 * One realtime ASR session over the IM realtime-transcriber experimental API
 */
class AsrSession(private val listener: Listener) {

  interface Listener {
    fun onStarted()
    fun onStartFailed(code: Int, desc: String)
  }

  data class Transcript(val sessionID: String?, val chunkIndex: Int, val text: String, val isFinished: Boolean)

  private val mainHandler = Handler(Looper.getMainLooper())
  private var currentSessionId: String? = null
  /**
   * Holds the ID of a stopped session whose late transcripts may still arrive; it is cleared by
   * endDrain() or by the next start().
   */
  private var drainingSessionId: String? = null
  private var starting = false
  /**
   * Every settle or abandon bumps this value, so a callback compares it with its captured value to
   * tell whether it is stale. For example, start() makes it 1 and captures gen=1; stop() makes it
   * 2; a late success then sees 1 != 2 and closes the remote session.
   */
  private var generation = 0
  private var pendingStartTimeout: Runnable? = null
  /**
   * Filled only while currentSessionId is set, and emptied by flush(), stop() and
   * noteRemoteFinished().
   */
  private val pendingPackets = mutableListOf<ByteArray>()

  val sessionId: String? get() = currentSessionId
  val isStarting: Boolean get() = starting
  val drainSessionId: String? get() = drainingSessionId
  /**
   * Also true while a start request is pending, before any ID exists.
   */
  val isLive: Boolean get() = currentSessionId != null || starting

  fun start() {
    // Runs before the guard, so even an ignored start ends draining of the previous session.
    drainingSessionId = null
    if (starting || currentSessionId != null) {
      Log.w(TAG, "start ignored, session already active (starting=$starting, id=$currentSessionId)")
      return
    }
    starting = true
    val gen = ++generation
    pendingPackets.clear()
    scheduleStartTimeout(gen)
    callExperimental(API_START, hashMapOf("language" to "zh"), onSuccess = {
      val sid = it as? String ?: ""
      if (gen != generation) {
        // The caller already rolled back this session, so close the remote ID
        // returned by the late response to prevent it from leaking.
        Log.w(TAG, "startRealtimeTranscriber succeeded after abandon, closing session $sid")
        // An empty ID comes from a non-String result, and there is nothing to close for it.
        if (sid.isNotEmpty()) {
          callExperimental(API_STOP, hashMapOf("sessionID" to sid))
        }
        return@callExperimental
      }
      cancelStartTimeout()
      generation++
      starting = false
      currentSessionId = sid
      Log.i(TAG, "ASR session started: $sid")
      listener.onStarted()
    }, onError = { code, desc ->
      if (gen != generation) {
        Log.w(TAG, "startRealtimeTranscriber failed after abandon: $code $desc")
        return@callExperimental
      }
      cancelStartTimeout()
      generation++
      starting = false
      Log.e(TAG, "startRealtimeTranscriber failed: $code $desc")
      listener.onStartFailed(code, desc)
    })
  }

  /**
   * Buffers PCM for the live session and feeds it in batches of five packets;
   * packets are dropped while no session ID is known
   */
  fun pushPacket(packet: ByteArray) {
    currentSessionId?.let { sid ->
      pendingPackets.add(packet)
      // Sends at five or more packets; packets pushed while no ID exists are not buffered.
      if (pendingPackets.size >= 5) {
        flush(sid)
      }
    }
  }

  /**
   * Stop the active session. If start is still pending, only bump generation, the late
   * start response then closes a session the view has already abandoned
   */
  fun stop(onStopped: (() -> Unit)? = null) {
    cancelStartTimeout()
    // Invalidates any pending start or timeout, so neither can report to the listener afterwards.
    generation++
    starting = false
    val sid = currentSessionId
    currentSessionId = null
    if (sid == null) {
      pendingPackets.clear()
      onStopped?.invoke()
      return
    }
    // Sends leftover packets before the stop call, so that audio reaches the session before it
    // closes.
    if (pendingPackets.isNotEmpty()) {
      flush(sid)
    }
    drainingSessionId = sid
    callExperimental(API_STOP, hashMapOf("sessionID" to sid), onSuccess = {
      Log.i(TAG, "ASR session stopped: $sid")
      onStopped?.invoke()
    }, onError = { code, desc ->
      Log.w(TAG, "stopRealtimeTranscriber failed: $code $desc")
      onStopped?.invoke()
    })
  }

  fun endDrain() {
    drainingSessionId = null
  }

  /** Account for cloud-side finalization so the next turn starts clean */
  fun noteRemoteFinished(sessionID: String) {
    // Ignores notices for drained or unknown sessions, so a new session's state is left alone.
    if (currentSessionId != sessionID) return
    generation++
    starting = false
    currentSessionId = null
    pendingPackets.clear()
  }

  private fun scheduleStartTimeout(gen: Int) {
    val runnable = Runnable {
      pendingStartTimeout = null
      // Does nothing if start already succeeded, failed or was stopped.
      if (gen != generation) return@Runnable
      Log.w(TAG, "startRealtimeTranscriber timed out after 8000ms")
      generation++
      starting = false
      listener.onStartFailed(ERR_START_TIMEOUT, "startRealtimeTranscriber timeout")
    }
    pendingStartTimeout = runnable
    mainHandler.postDelayed(runnable, AIConstants.ASR_START_TIMEOUT_MS)
  }

  private fun cancelStartTimeout() {
    pendingStartTimeout?.let { mainHandler.removeCallbacks(it) }
    pendingStartTimeout = null
  }

  private fun flush(sessionID: String) {
    // Copies the list before clearing it, so the list handed to the SDK is not emptied by this
    // clear.
    val pending = ArrayList(pendingPackets)
    pendingPackets.clear()
    callExperimental(
      API_FEED,
      hashMapOf(
        "sessionID" to sessionID,
        "dataList" to pending
      ),
      onError = { code, desc ->
        Log.w(TAG, "feedRealtimeAudioData failed: $code $desc")
      }
    )
  }

  companion object {
    const val ERR_START_TIMEOUT = -1001
    private const val API_START = "startRealtimeTranscriber"
    private const val API_FEED = "feedRealtimeAudioData"
    private const val API_STOP = "stopRealtimeTranscriber"

    const val NOTIFY_KEY = "onRecvRealtimeTranscriberResponse"

    fun parseNotify(key: String?, param: Any?): Transcript? {
      // Returns null for any other notification key or a non-map payload; missing fields fall back
      // to null, 0, "" and false.
      if (key != NOTIFY_KEY || param !is Map<*, *>) return null
      @Suppress("UNCHECKED_CAST") val data = param as Map<String, Any?>
      return Transcript(
        sessionID = data["sessionID"] as? String,
        chunkIndex = (data["chunkIndex"] as? Number)?.toInt() ?: 0,
        text = data["text"] as? String ?: "",
        isFinished = data["isFinished"] == true
      )
    }
  }

  private fun callExperimental(
    api: String,
    param: Map<String, Any>,
    onSuccess: ((Any?) -> Unit)? = null,
    onError: ((Int, String) -> Unit)? = null
  ) {
    // With no callbacks given, such as for fire-and-forget stops, null is passed instead of an
    // empty callback object.
    val cb = if (onSuccess == null && onError == null) null else object : V2TIMValueCallback<Any> {
      override fun onSuccess(data: Any?) {
        onSuccess?.invoke(data)
      }

      override fun onError(code: Int, desc: String?) {
        onError?.invoke(code, desc ?: "")
      }
    }
    V2TIMManager.getInstance().callExperimentalAPI(api, param, cb)
  }
}
