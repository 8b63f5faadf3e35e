package io.trtc.tuikit.chat.uikit.components.messageinput.asr

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.tencent.imsdk.v2.V2TIMSDKListener

/**
 * Owns the full realtime-ASR lifecycle for one voice interaction:
 * prime (mic + session start) -> beginRecognize (upload) -> finish/cancel.
 *
 * All public methods and listener callbacks run on the main thread; SDK callbacks
 * hop to the main thread via [mainHandler] before touching shared state. The PCM
 * capture thread enqueues packets through [mainHandler] too, so the guard and
 * buffer touches never race.
 *
 * Call ordering is guarded by a [SessionStage] state machine plus a [generation]
 * counter so a stale start callback can never bind to a newer session, and stop is
 * only issued once per drain. Packets captured before the session is READY are held
 * in a pre-roll and flushed once READY.
 */
internal class RealtimeAsrRecognizer(
    private val language: String,
    private val onTextUpdated: (String) -> Unit,
) {

    private enum class SessionStage {
        /** No session; cheap to (re)start. */
        NONE,

        /** startRealtimeTranscriber in flight; packets are buffered. */
        STARTING,

        /** Session live; packets upload immediately when [uploading]. */
        READY,

        /** finish called; tail-flushing then stopping, waiting for the final result. */
        DRAINING,
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var capture: RealtimeAsrAudioCapture? = null
    private var active = false          // capture running
    private var uploading = false       // upload packets once READY
    private var sessionStage = SessionStage.NONE

    /** Live session ID; cleared on release. */
    private var sessionID: String? = null

    /** Bumped on every start/stop; stale async callbacks carrying an older value are dropped. */
    private var generation = 0

    private val preRoll = RealtimeAsrPacketBuffer(RealtimeAsrSpec.PRE_ROLL_CAPACITY)
    private val pendingUpload = mutableListOf<ByteArray>()
    private val sentences = sortedMapOf<Int, String>()

    /** Set from the last start failure; while true, beginRecognize does not restart the session. */
    private var isServiceUnavailable = false

    private var startTimeout: Runnable? = null
    private var drainTimeout: Runnable? = null
    private var finishCallback: ((String) -> Unit)? = null

    /**
     * This is false during DRAINING and after a failed or timed-out start has returned the stage
     * to NONE.
     */
    val isRecognizing: Boolean
        get() = active && uploading && (sessionStage == SessionStage.STARTING || sessionStage == SessionStage.READY)

    /** Text of the recognition so far. */
    fun getText(): String = sentences.values.joinToString("")

    /** Start capture and a session; returns false if capture could not start. */
    fun prime(): Boolean {
        if (active) return true
        reset()
        isServiceUnavailable = false
        val capture = RealtimeAsrAudioCapture(::onCapturedPacket)
        if (!capture.start()) return false
        this.capture = capture
        active = true
        uploading = true
        RealtimeAsrExperimental.addListener(asrListener)
        startSession()
        return true
    }

    /** Begin uploading; flushes the pre-roll now if the session is already READY. */
    fun beginRecognize() {
        if (!active) return
        uploading = true
        if (sessionStage == SessionStage.NONE && !isServiceUnavailable) {
            startSession()
        } else if (sessionStage == SessionStage.READY) {
            flushPreRoll()
        }
        // STARTING: flushed when onStartSucceeded; DRAINING: stopped already.
    }

    private fun startSession() {
        if (sessionStage != SessionStage.NONE) return
        sessionStage = SessionStage.STARTING
        val expected = ++generation
        scheduleStartTimeout(expected)
        RealtimeAsrExperimental.start(
            language,
            onSuccess = { id -> mainHandler.post { onStartSucceeded(expected, id) } },
            onError = { code, desc -> mainHandler.post { onStartFailed(expected, code, desc) } },
        )
    }

    /** Stop capture, drain pending packets, wait (briefly) for the last sentence, then release. */
    fun finish(onResult: (String) -> Unit) {
        if (!active) {
            onResult("")
            return
        }
        stopCapture()
        val id = sessionID
        if (sessionStage == SessionStage.READY && id != null) {
            sessionStage = SessionStage.DRAINING
            // Bumping the generation makes any start callback still carrying the older value
            // stale, so it cannot rebind this draining session.
            ++generation
            finishCallback = onResult
            scheduleDrainTimeout()
            flushTailThenStop(id)
        } else {
            // Session never went READY (still STARTING or already dead): nothing further
            // is coming, so release now and return whatever we have.
            val result = getText()
            release()
            onResult(result)
        }
    }

    private fun flushTailThenStop(id: String) {
        // The tail takes both the pre-roll and the unflushed pending packets. Capture is already
        // stopped, so nothing new joins the list after this point.
        pendingUpload.addAll(preRoll.drain())
        val packets = pendingUpload.toList()
        pendingUpload.clear()
        // Uploads go in chunks of at most 100 packets; for example, 250 packets become feeds of
        // 100, 100 and 50.
        val chunks = packets.chunked(100)
        if (chunks.isEmpty()) {
            stopSession(id)
            return
        }
        var remaining = chunks.size
        var stopped = false
        // Stop must go out exactly once, even when the guard fires and a late chunk completion
        // also reaches zero.
        val stopOnce = { if (!stopped) { stopped = true; stopSession(id) } }
        // Guard bounds the tail upload; it is removed once every chunk has completed.
        val guard = Runnable {
            Log.w(TAG, "tail upload timed out, stopping anyway")
            stopOnce()
        }
        // The guard bounds the tail upload to 400 ms, so stop is still sent if some feed callback
        // never arrives.
        mainHandler.postDelayed(guard, 400L)
        for (chunk in chunks) {
            RealtimeAsrExperimental.feed(
                id,
                chunk,
                onSuccess = {
                    mainHandler.post {
                        // Success and failure both count down, so a failed tail chunk still lets
                        // the stop go out once the rest are done.
                        if (--remaining == 0) {
                            mainHandler.removeCallbacks(guard)
                            stopOnce()
                        }
                    }
                },
                onError = { code, desc ->
                    Log.w(TAG, "tail feedRealtimeAudioData failed: $code $desc")
                    mainHandler.post {
                        if (--remaining == 0) {
                            mainHandler.removeCallbacks(guard)
                            stopOnce()
                        }
                    }
                },
            )
        }
    }

    private fun stopSession(id: String) {
        RealtimeAsrExperimental.stop(
            id,
            onSuccess = {},
            onError = { code, desc ->
                Log.w(TAG, "stopRealtimeTranscriber failed: $code $desc")
                mainHandler.post { completeDrain() }
            },
        )
    }

    /** Cancel without returning a result. */
    fun cancel() {
        if (!active) return
        stopCapture()
        // Cancel sends stop without waiting for any result; release clears the callback and state
        // immediately.
        sessionID?.let { RealtimeAsrExperimental.stop(it) }
        release()
    }

    // ---- session result handlers (main thread) ----

    private fun onStartSucceeded(expectedGeneration: Int, id: String) {
        if (expectedGeneration != generation) {
            // Stale: belongs to an abandoned session. Stop it so it does not leak.
            if (id.isNotEmpty()) RealtimeAsrExperimental.stop(id)
            return
        }
        cancelStartTimeout()
        ++generation
        // An empty ID counts as a failed start. The stage returns to NONE, so beginRecognize may
        // start again.
        if (id.isEmpty()) {
            sessionStage = SessionStage.NONE
            return
        }
        sessionID = id
        sessionStage = SessionStage.READY
        if (uploading) flushPreRoll()
    }

    private fun flushPreRoll() {
        val id = sessionID ?: return
        pendingUpload.addAll(preRoll.drain())
        flushPendingUpload(id)
    }

    private fun onStartFailed(expectedGeneration: Int, code: Int, desc: String) {
        if (expectedGeneration != generation) return
        cancelStartTimeout()
        ++generation
        Log.w(TAG, "startRealtimeTranscriber failed: $code $desc")
        // Only service-unavailable codes block a restart in beginRecognize; other failures allow a
        // retry.
        isServiceUnavailable = AsrServiceError.isServiceUnavailable(code)
        sessionStage = SessionStage.NONE
    }

    // ---- capture thread -> main ----

    /** Mic packet: upload if live, otherwise roll into the pre-roll. */
    private fun onCapturedPacket(packet: ByteArray) {
        mainHandler.post {
            // Packets posted before a release arrive after active is cleared and are discarded.
            if (!active) return@post
            val id = sessionID
            when {
                uploading && sessionStage == SessionStage.READY && id != null -> {
                    pendingUpload.add(packet)
                    // Packets are batched five at a time. A smaller remainder waits for the next
                    // packet or for the tail flush in finish.
                    if (pendingUpload.size >= 5) {
                        flushPendingUpload(id)
                    }
                }
                // Not live: roll into the pre-roll, except while DRAINING.
                sessionStage != SessionStage.DRAINING -> preRoll.append(packet)
            }
        }
    }

    private fun flushPendingUpload(id: String) {
        if (pendingUpload.isEmpty()) return
        val packets = pendingUpload.toList()
        pendingUpload.clear()
        for (chunk in packets.chunked(100)) {
            RealtimeAsrExperimental.feed(id, chunk) { code, desc ->
                Log.w(TAG, "feedRealtimeAudioData failed: $code $desc")
            }
        }
    }

    /** Recognition callback (already on main). Merges by chunkIndex; completes a pending drain on the final result. */
    private fun handleResponse(responseSessionID: String?, chunkIndex: Int, text: String, isFinished: Boolean) {
        val id = sessionID ?: return
        // A response with a null or empty session ID is taken as belonging to the current session.
        if (!responseSessionID.isNullOrEmpty() && responseSessionID != id) return
        if (text.isNotEmpty()) {
            // A later response for the same chunkIndex replaces the earlier text, and the sorted
            // keys keep the joined text in index order.
            sentences[chunkIndex] = text
            onTextUpdated(getText())
        }
        // A finished flag outside DRAINING is ignored; the session stays open.
        if (isFinished && sessionStage == SessionStage.DRAINING) {
            completeDrain()
        }
    }

    // ---- timeouts ----

    private fun scheduleStartTimeout(expectedGeneration: Int) {
        val runnable = Runnable {
            startTimeout = null
            // After a timeout, a late success still carries the old generation, so
            // onStartSucceeded stops it instead of binding it.
            if (expectedGeneration != generation) return@Runnable
            Log.w(TAG, "startRealtimeTranscriber timed out")
            ++generation
            sessionStage = SessionStage.NONE
        }
        startTimeout = runnable
        mainHandler.postDelayed(runnable, 5000L)
    }

    private fun cancelStartTimeout() {
        startTimeout?.let { mainHandler.removeCallbacks(it) }
        startTimeout = null
    }

    private fun scheduleDrainTimeout() {
        val runnable = Runnable {
            drainTimeout = null
            completeDrain()
        }
        drainTimeout = runnable
        mainHandler.postDelayed(runnable, 800L)
    }

    /** Completes a pending [finish] exactly once (final result, stop failure, or drain timeout). */
    private fun completeDrain() {
        // A null callback means the drain already completed, which makes repeated calls from the
        // result, stop failure and timeout harmless.
        val callback = finishCallback ?: return
        finishCallback = null
        drainTimeout?.let { mainHandler.removeCallbacks(it) }
        drainTimeout = null
        val result = getText()
        release()
        callback(result)
    }

    private fun stopCapture() {
        capture?.stop()
        capture = null
    }

    private fun release() {
        stopCapture()
        cancelStartTimeout()
        drainTimeout?.let { mainHandler.removeCallbacks(it) }
        drainTimeout = null
        finishCallback = null
        // The listener is added only in prime after capture starts, so it is removed only while
        // active.
        if (active) RealtimeAsrExperimental.removeListener(asrListener)
        ++generation
        active = false
        uploading = false
        sessionStage = SessionStage.NONE
        sessionID = null
        reset()
    }

    private fun reset() {
        preRoll.clear()
        pendingUpload.clear()
        sentences.clear()
    }

    private val asrListener = object : V2TIMSDKListener() {
        override fun onExperimentalNotify(key: String, param: Any?) {
            val response = RealtimeAsrExperimental.parseNotify(key, param) ?: return
            mainHandler.post {
                handleResponse(response.sessionID, response.chunkIndex, response.text, response.isFinished)
            }
        }
    }

    private companion object {
        const val TAG = "RealtimeAsrRecognizer"
    }
}
