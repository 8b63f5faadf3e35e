/*
 * Transcodes the video at a content Uri into a file on a dedicated handler thread and reports the
 * outcome by resuming the request's continuation. startTranscode accepts only the first call,
 * starts the thread and posts runTranscode, which prepares the video track, then the optional
 * audio track, then the muxer, and finally attaches listeners. Video and audio each get their own
 * MediaExtractor but share one SampleBuffer. Any setup failure, and the final outcome, goes
 * through finish, which runs at most once, releases every component and quits the thread.
 */
package album.transcode

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.HandlerThread
import android.util.Log
import codec.AudioTrackTranscoder
import codec.OutputMuxer
import codec.SampleBuffer
import codec.TrackFinder
import codec.TranscodeHandler
import codec.VideoTrackTranscoder
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume

internal class VideoTranscoder(val context: Context) {

    lateinit var inputUri: Uri
    lateinit var outputFile: File
    var request: TranscodeRequest? = null

    lateinit var videoTrackTranscoder: VideoTrackTranscoder
    var audioTranscoder: AudioTrackTranscoder? = null
    var muxer: OutputMuxer? = null
    lateinit var transcodeHandler: TranscodeHandler
    var durationMs = 0L
    val sharedBuffer = SampleBuffer()

    val lastReportedPercent = AtomicLong(0)
    /**
     * Set by the first startTranscode call; it is never reset, so each instance transcodes once.
     */
    val started = AtomicBoolean(false)
    /**
     * Guards finish so the continuation is resumed and resources are released only once.
     */
    var finished = false

    fun startTranscode(
        inputUri: Uri,
        outputFile: File,
        config: TranscodeConfig,
        request: TranscodeRequest
    ) {
        // compareAndSet lets exactly one caller through; a duplicate resolves its own request with
        // a failure and leaves this instance's state untouched.
        if (!started.compareAndSet(false, true)) {
            Log.e("AlbumPicker", "transcode already started, ignore duplicate call")
            request.continuation.resume(TranscodeResult(outputFile, false, "transcode already started"))
            return
        }
        this.inputUri = inputUri
        this.outputFile = outputFile
        this.request = request

        // The thread lives until finish calls quit on its handler.
        val thread = HandlerThread("VideoTranscoderThread")
        thread.start()
        this.transcodeHandler = TranscodeHandler(thread.looper)

        Log.i("AlbumPicker", "Transcode started: inputUri=$inputUri, outputFile=${outputFile.absolutePath}")
        // Posting makes startTranscode return immediately while all setup runs on the transcoder
        // thread.
        transcodeHandler.post { runTranscode(config) }
    }

    /**
     * Video is set up first, so a missing video track or zero duration aborts before any audio
     * extractor or muxer exists. The muxer is told whether audio exists, and listeners are
     * attached only after it has started.
     */
    private fun runTranscode(config: TranscodeConfig) {
        try {
            setupVideo(config)

            val mediaHasAudio = setupAudio()

            muxer = OutputMuxer(outputFile.absolutePath)
            muxer!!.start(MuxerCallback(this), mediaHasAudio)

            videoTrackTranscoder.setListener(VideoTrackListener(this))
            audioTranscoder?.setListener(AudioTrackListener(this))
        } catch (t: Throwable) {
            Log.e("AlbumPicker", "Transcode setup failed: ${t.message}", t)
            finish(false, t.message)
        }
    }

    @Throws(IOException::class)
    fun setupVideo(config: TranscodeConfig) {
        // If the data source fails, the extractor is released here; on success, ownership passes
        // to VideoTrackTranscoder.
        val videoExtractor = MediaExtractor()
        try {
            videoExtractor.setDataSource(context, inputUri, null)
        } catch (t: Throwable) {
            videoExtractor.release()
            throw t
        }
        val videoTrack = TrackFinder.findTrack(videoExtractor, "video/")
        val rawDurationMs: Long
        if (videoTrack < 0) {
            rawDurationMs = 0L
        } else {
            val sourceFormat = videoExtractor.getTrackFormat(videoTrack)
            // KEY_DURATION is in microseconds, so 12,345,678 µs becomes 12,345 ms. A missing key
            // gives 0, which fails the check below.
            rawDurationMs = (if (sourceFormat.containsKey(MediaFormat.KEY_DURATION))
                sourceFormat.getLong(MediaFormat.KEY_DURATION) else 0L) / 1000
            Log.i("AlbumPicker", "Source duration: ${rawDurationMs}ms")
        }
        // This covers both a missing video track and a zero duration, releasing the extractor
        // before throwing.
        if (rawDurationMs <= 0) {
            videoExtractor.release()
            throw IllegalStateException("transcode: no video track found or duration is 0")
        }
        durationMs = rawDurationMs
        videoTrackTranscoder = VideoTrackTranscoder(videoExtractor, config, sharedBuffer)
        videoTrackTranscoder.prepare()
    }

    @Throws(IOException::class)
    fun setupAudio(): Boolean {
        val audioExtractor = MediaExtractor()
        try {
            audioExtractor.setDataSource(context, inputUri, null)
        } catch (t: Throwable) {
            audioExtractor.release()
            throw t
        }
        // A separate extractor is opened, so audio reads the source independently of video.
        val audioTrack = TrackFinder.findTrack(audioExtractor, "audio/")
        // A file without audio is not an error; returning false tells the muxer to expect video
        // only.
        if (audioTrack < 0) {
            Log.i("AlbumPicker", "No audio track found, skip audio transcoding")
            audioExtractor.release()
            return false
        }
        audioTranscoder = AudioTrackTranscoder(audioExtractor, sharedBuffer)
        audioTranscoder!!.prepare()
        Log.i("AlbumPicker", "Initialized audio transcoder")
        return true
    }

    /**
     * Requires startTranscode to have run, since transcodeHandler is lateinit. Each release is
     * wrapped in runCatching so one failure cannot skip the rest.
     */
    fun finish(success: Boolean, message: String?) {
        if (finished) return
        finished = true
        if (success) {
            request?.let {
                // The last reported progress stays just below completion
                MainThread.handler.post(ProgressUpdateTask(it.processListener, it.media, 0.99f))
            }
        }
        Log.i("AlbumPicker", "Releasing all transcoder resources")
        runCatching { audioTranscoder?.release() }
        audioTranscoder = null
        // setupVideo can throw before the track transcoder is assigned.
        if (::videoTrackTranscoder.isInitialized) {
            runCatching { videoTrackTranscoder.release() }
        }
        runCatching { muxer?.release() }
        request?.continuation?.resume(
            TranscodeResult(outputFile, success, message)
        )
        // The thread is quit only after the continuation has been resumed.
        transcodeHandler.quit()
    }
}
