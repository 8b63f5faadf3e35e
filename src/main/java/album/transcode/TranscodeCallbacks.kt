package album.transcode

import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import codec.OutputMuxer
import codec.SampleBuffer
import codec.TrackListener

internal object MainThread {
    val handler = Handler(Looper.getMainLooper())
}

internal class ProgressUpdateTask(
    private val listener: TranscodeProgressListener?,
    private val media: Any,
    private val progress: Float
) : Runnable {
    override fun run() {
        listener?.onProgress(media, progress)
    }
}

/** The output file is complete, or writing it failed. */
internal class MuxerCallback(private val transcoder: VideoTranscoder) : OutputMuxer.Callback {
    override fun onFinished() = transcoder.finish(true, null)

    override fun onError(error: Throwable) = transcoder.finish(false, error.message)
}

/**
 * Feeds the video track into the muxer and reports progress by the decoded presentation time,
 * once per whole percent and at most 99% until the file is complete.
 */
internal class VideoTrackListener(private val transcoder: VideoTranscoder) : TrackListener {
    override fun onFormat(format: MediaFormat) {
        transcoder.muxer?.addTrack(SampleBuffer.TRACK_VIDEO, format)
        transcoder.muxer?.drain(transcoder.sharedBuffer)
    }

    override fun onSample() {
        transcoder.muxer?.drain(transcoder.sharedBuffer)
    }

    override fun onProgress(presentationTimeUs: Long) {
        val percent = (presentationTimeUs / 10 / transcoder.durationMs).coerceIn(0, 99)
        if (percent <= transcoder.lastReportedPercent.get()) return
        transcoder.lastReportedPercent.set(percent)
        val request = transcoder.request ?: return
        MainThread.handler.post(ProgressUpdateTask(request.processListener, request.media, percent / 100f))
    }

    override fun onDone() {
        transcoder.muxer?.trackDone(SampleBuffer.TRACK_VIDEO, transcoder.sharedBuffer)
    }

    override fun onError(error: Throwable) = transcoder.finish(false, error.message)
}

internal class AudioTrackListener(private val transcoder: VideoTranscoder) : TrackListener {
    override fun onFormat(format: MediaFormat) {
        transcoder.muxer?.addTrack(SampleBuffer.TRACK_AUDIO, format)
    }

    override fun onSample() {
        transcoder.muxer?.drain(transcoder.sharedBuffer)
    }

    override fun onDone() {
        transcoder.muxer?.trackDone(SampleBuffer.TRACK_AUDIO, transcoder.sharedBuffer)
    }

    override fun onError(error: Throwable) = transcoder.finish(false, error.message)
}
