/*
 * Under Robolectric, hands VideoTranscoder a text file and checks that the result reports failure
 * with the no-video-track message. The callback API becomes a blocking call: the coroutine
 * continuation travels inside TranscodeRequest, and the transcoder is expected to resume it with
 * the result.
 */
package album.transcode

import android.net.Uri
import java.io.File
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VideoTranscoderTest {

    @Test
    fun aSourceWithoutVideoEndsInAFailedResult() {
        val context = RuntimeEnvironment.getApplication()
        val source = File(context.cacheDir, "notes.txt").apply { writeText("no video in here") }
        val output = File(context.cacheDir, "out.mp4")
        val result = runBlocking {
            withTimeout(10_000) {
                suspendCoroutine { continuation ->
                    VideoTranscoder(context).startTranscode(
                        Uri.fromFile(source), output, TranscodeConfig(), TranscodeRequest(source, null, continuation)
                    )
                }
            }
        }
        assertFalse(result.success)
        assertEquals("transcode: no video track found or duration is 0", result.msg)
    }
}
