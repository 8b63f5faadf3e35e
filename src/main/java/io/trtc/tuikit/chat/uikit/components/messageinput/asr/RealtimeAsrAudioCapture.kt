package io.trtc.tuikit.chat.uikit.components.messageinput.asr

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Captures 16 kHz mono PCM16 from the device mic, encodes each 20ms frame with
 * the system Opus encoder, and hands every packet to [onPacket].
 *
 * An optional [onPcmFrame] listener additionally receives the raw 20ms PCM16
 * frame before it is encoded.
 *
 * Threading: [start] launches a dedicated capture thread; [stop] stops reading,
 * joins the thread with a bounded timeout, and then releases the recorder,
 * effects and encoder.
 */
class RealtimeAsrAudioCapture(
    private val onPacket: (ByteArray) -> Unit,
    // Called on the CAPTURE thread for each 20ms (320 samples) PCM frame.
    // Keep it cheap or bounce to another thread.
    private val onPcmFrame: ((ShortArray) -> Unit)? = null,
    private val config: Config = Config.recognition,
) {

    // Per-consumer capture tuning: which mic sources to try, whether to attach
    // the voice capture effects (AEC / NS / AGC), buffer size and thread name.
    class Config(
        // Mic sources tried in order.
        val audioSources: IntArray,
        // Attach AcousticEchoCanceler / NoiseSuppressor / AutomaticGainControl.
        val attachVoiceEffects: Boolean = false,
        // Minimum AudioRecord buffer, in 20ms frames (640 B PCM each).
        val minBufferFrames: Int = 8,
        val threadName: String = "message-input-asr-capture",
    ) {
        companion object {
            val recognition = Config(
                audioSources = intArrayOf(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    MediaRecorder.AudioSource.MIC,
                ),
            )

            val voiceCommunication = Config(
                audioSources = intArrayOf(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                ),
                attachVoiceEffects = true,
                minBufferFrames = 10,
                threadName = "ai-audio-capture",
            )
        }
    }

    private val running = AtomicBoolean(false)
    private var audioRecord: AudioRecord? = null
    private var encoder: SystemOpusEncoder? = null
    private var workerThread: Thread? = null
    private var activeSource: Int? = null

    // Capture-side voice effects, attached only when [Config.attachVoiceEffects]
    // is set:
    //  - AcousticEchoCanceler: suppresses playback picked up by the mic.
    //  - NoiseSuppressor / AutomaticGainControl.
    private var echoCanceler: AcousticEchoCanceler? = null
    private var noiseSuppressor: NoiseSuppressor? = null
    private var gainControl: AutomaticGainControl? = null

    /**
     * Written by the caller's thread and read by the capture thread.
     */
    @Volatile
    private var pendingEncoderReset = false

    val isRunning: Boolean
        get() = running.get()

    // One-line diagnostics of the active source and capture effects.
    fun effectSummary(): String = buildString {
        val source = when (activeSource) {
            MediaRecorder.AudioSource.VOICE_COMMUNICATION -> "VOICE_COMMUNICATION"
            MediaRecorder.AudioSource.VOICE_RECOGNITION -> "VOICE_RECOGNITION"
            MediaRecorder.AudioSource.MIC -> "MIC"
            else -> "-"
        }
        // "aec=" reflects the config; "aecAvailable" is the device's hardware
        // capability; "aecCreated"/"aecFx=" whether the effect object was
        // created and is enabled.
        append("aec=").append(if (config.attachVoiceEffects) "ON" else "off")
        append(" source=").append(source)
        append(" aecAvailable=").append(AcousticEchoCanceler.isAvailable())
        append(" aecCreated=").append(echoCanceler != null)
        append(" aecFx=").append(echoCanceler?.enabled == true)
        append(" ns=").append(noiseSuppressor?.enabled == true)
        append(" agc=").append(gainControl?.enabled == true)
    }

    fun start(): Boolean {
        // Calling start again while running does nothing and still reports success.
        if (running.get()) return true
        if (!isSupported()) return false

        val minBufferBytes = AudioRecord.getMinBufferSize(
            RealtimeAsrSpec.SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // A value of zero or less is an error code, meaning the platform rejects 16 kHz mono
        // PCM16.
        if (minBufferBytes <= 0) {
            Log.w(TAG, "getMinBufferSize failed: $minBufferBytes")
            return false
        }
        // 640 bytes = one 20ms PCM16 frame at 16 kHz mono.
        val bufferBytes = maxOf(minBufferBytes, RealtimeAsrSpec.FRAME_BYTES * config.minBufferFrames)
        // On any failure, releaseAll frees whatever was already opened, such as the recorder and
        // its effects.
        if (!openRecorder(bufferBytes)) {
            releaseAll()
            return false
        }
        if (!openEncoder()) {
            releaseAll()
            return false
        }

        try {
            audioRecord?.startRecording()
        } catch (e: Exception) {
            Log.w(TAG, "startRecording failed", e)
            releaseAll()
            return false
        }
        // Set only after recording has started, because the loop exits as soon as it sees false.
        running.set(true)
        workerThread = Thread(::captureLoop, config.threadName).apply {
            // A daemon thread does not keep the process alive if stop is never called.
            isDaemon = true
            start()
        }
        Log.i(TAG, "capture started: ${effectSummary()}")
        return true
    }

    fun stop() {
        // Returns early only when nothing is running and nothing is held. If the loop crashed, it
        // set running to false itself but left the recorder and encoder open, so stop must still
        // release them.
        if (!running.compareAndSet(true, false) && audioRecord == null && encoder == null) {
            return
        }
        running.set(false)
        val thread = workerThread
        workerThread = null
        // Skip the join when stop is called on the capture thread itself, for example from
        // onPacket, because that thread would wait on itself.
        if (thread != null && thread !== Thread.currentThread()) {
            runCatching { thread.join(JOIN_TIMEOUT_MS) }
            if (thread.isAlive) {
                // AudioRecord.read is not interruptible; with running=false the
                // thread leaves its loop after the current read.
                Log.w(TAG, "capture thread still alive after ${JOIN_TIMEOUT_MS}ms, releasing anyway")
            }
        }
        // Runs after the join, so normally the loop has exited before the recorder and encoder are
        // released.
        releaseAll()
    }

    fun requestEncoderReset() {
        pendingEncoderReset = true
    }

    private fun openRecorder(bufferBytes: Int): Boolean {
        // The first source whose recorder initializes wins; activeSource records it for
        // effectSummary.
        for (source in config.audioSources) {
            val recorder = try {
                @Suppress("MissingPermission")
                AudioRecord(
                    source,
                    RealtimeAsrSpec.SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferBytes,
                )
            } catch (e: Exception) {
                Log.w(TAG, "create AudioRecord failed, source=$source", e)
                null
            } ?: continue

            // The constructor can return a recorder that failed to initialize; it is released and
            // the next source is tried.
            if (recorder.state != AudioRecord.STATE_INITIALIZED) {
                recorder.release()
                continue
            }
            // Attach the capture effects before handing the recorder over, so
            // everything is released together by releaseAll().
            if (config.attachVoiceEffects) {
                attachEffects(recorder.audioSessionId)
            }
            audioRecord = recorder
            activeSource = source
            return true
        }
        Log.w(TAG, "no usable audio source for realtime asr")
        return false
    }

    private fun openEncoder(): Boolean {
        val opusEncoder = SystemOpusEncoder.create() ?: return false
        encoder = opusEncoder
        return true
    }

    private fun attachEffects(audioSessionId: Int) {
        // Each effect is optional. A failure or a null create leaves its field null and capture
        // goes on without it.
        if (AcousticEchoCanceler.isAvailable()) {
            echoCanceler = runCatching { AcousticEchoCanceler.create(audioSessionId)?.apply { enabled = true } }
                .onFailure { Log.w(TAG, "AEC create failed", it) }
                .getOrNull()
            if (echoCanceler == null) {
                Log.w(TAG, "AcousticEchoCanceler.create returned null, session=$audioSessionId")
            }
        } else {
            Log.w(TAG, "AcousticEchoCanceler unavailable on this device")
        }
        if (NoiseSuppressor.isAvailable()) {
            noiseSuppressor = runCatching { NoiseSuppressor.create(audioSessionId)?.apply { enabled = true } }
                .onFailure { Log.w(TAG, "NS create failed", it) }
                .getOrNull()
        }
        if (AutomaticGainControl.isAvailable()) {
            gainControl = runCatching { AutomaticGainControl.create(audioSessionId)?.apply { enabled = true } }
                .onFailure { Log.w(TAG, "AGC create failed", it) }
                .getOrNull()
        }
    }

    private fun captureLoop() {
        val recorder = audioRecord ?: return
        // 320 samples = one 20ms frame at 16 kHz.
        val readBuffer = ShortArray(RealtimeAsrSpec.FRAME_SAMPLES * READ_BUFFER_FRAMES)
        // Starts at 1600 samples (100ms) and doubles the needed size whenever a read would not
        // fit.
        var accumulator = ShortArray(320 * 5)
        var accumulatorLength = 0
        try {
            while (running.get()) {
                val read = recorder.read(readBuffer, 0, readBuffer.size)
                // Zero and negative results, which are error codes, are dropped, and the loop
                // re-checks running.
                if (read <= 0) continue
                if (accumulatorLength + read > accumulator.size) {
                    accumulator = accumulator.copyOf((accumulatorLength + read) * 2)
                }
                readBuffer.copyInto(
                    destination = accumulator,
                    destinationOffset = accumulatorLength,
                    startIndex = 0,
                    endIndex = read,
                )
                accumulatorLength += read

                var offset = 0
                while (accumulatorLength - offset >= RealtimeAsrSpec.FRAME_SAMPLES) {
                    // The reset is requested from another thread but applied here between frames,
                    // so only the capture thread touches the encoder.
                    if (pendingEncoderReset) {
                        pendingEncoderReset = false
                        encoder?.reset()
                    }
                    // Raw PCM tap, fired BEFORE Opus encode on the CAPTURE thread.
                    onPcmFrame?.invoke(accumulator.copyOfRange(offset, offset + RealtimeAsrSpec.FRAME_SAMPLES))
                    encoder?.encode(accumulator, offset, onPacket)
                    offset += RealtimeAsrSpec.FRAME_SAMPLES
                }
                // Moves the partial frame to the front. Example: 100 leftover + 1280 read = 1380;
                // four frames (1280) are consumed and 100 samples are moved.
                if (offset > 0) {
                    val remaining = accumulatorLength - offset
                    if (remaining > 0) {
                        accumulator.copyInto(
                            destination = accumulator,
                            destinationOffset = 0,
                            startIndex = offset,
                            endIndex = offset + remaining,
                        )
                    }
                    accumulatorLength = remaining
                }
            }
        } catch (e: Exception) {
            // isRunning then reports false. Resources stay open until stop is called.
            running.set(false)
            Log.w(TAG, "capture loop crashed", e)
        }
    }

    private fun releaseAll() {
        runCatching { echoCanceler?.release() }
        runCatching { noiseSuppressor?.release() }
        runCatching { gainControl?.release() }
        echoCanceler = null
        noiseSuppressor = null
        gainControl = null
        activeSource = null
        // Clears any reset request that was never applied, so the next start does not inherit it.
        pendingEncoderReset = false
        audioRecord?.let { recorder ->
            runCatching {
                // Stops only while recording. Each release step is guarded, so one failure does
                // not skip the rest.
                if (recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) recorder.stop()
            }
            runCatching { recorder.release() }
        }
        audioRecord = null
        encoder?.release()
        encoder = null
    }

    companion object {
        private const val TAG = "RealtimeAsrCapture"

        private const val JOIN_TIMEOUT_MS = 300L
        private const val READ_BUFFER_FRAMES = 4

        fun isSupported(): Boolean = SystemOpusEncoder.isSupported()
    }
}
