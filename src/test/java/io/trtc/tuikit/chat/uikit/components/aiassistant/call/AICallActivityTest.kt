/*
 * Runs the AI voice call screen under Robolectric on a simulated device. Before each test an Opus
 * encoder is registered with the codec list and the MediaCodec shadow, the audio recorder answers
 * each read at real-time pace, and RECORD_AUDIO is granted. The test starts the call for a robot
 * user with no IM login and checks the listening status. It then advances the main looper until
 * the speech-recognition-unavailable dialog shows, and checks that the dialog's positive button
 * finishes the activity. The codec support cached in SystemOpusEncoder is cleared before and after
 * each test, so each setup is checked again.
 */
package io.trtc.tuikit.chat.uikit.components.aiassistant.call

import android.Manifest
import android.app.Dialog
import android.media.MediaFormat
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import io.trtc.tuikit.atomicxcore.api.login.LoginStatus
import io.trtc.tuikit.atomicxcore.api.login.LoginStore
import io.trtc.tuikit.atomicxcore.ok
import io.trtc.tuikit.chat.uikit.R
import io.trtc.tuikit.chat.uikit.components.messageinput.asr.SystemOpusEncoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.util.concurrent.TimeUnit

/**
 * The voice call screen started directly with a robot user, on a device with a microphone and an
 * Opus encoder (no decoder, so replies cannot be played).
 */
@RunWith(RobolectricTestRunner::class)
class AICallActivityTest {

    @Before
    fun device() {
        // Cleared first so that this setup, not an earlier test's, decides whether Opus is
        // supported.
        forgetCodecSupport()
        // 16 kHz mono Opus, carried in the encoder's capabilities so that a lookup for an Opus
        // encoder finds this entry.
        val opus = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 16_000, 1)
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("test.opus.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(opus).setIsEncoder(true).build())
                .build(),
        )
        // Buffers of 640 bytes, which is 320 16-bit samples, or 20 ms at 16 kHz mono; each input
        // is copied to the output unchanged.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_OPUS, ShadowMediaCodec.CodecConfig(640, 640) { input, output -> output.put(input) })
        // A microphone that hears silence in real time: one 20 ms frame per read.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // The 20 ms sleep keeps reads at real-time pace instead of letting the capture
                // loop spin.
                Thread.sleep(20)
                return sizeInShorts
            }
        })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /** The codec answers are kept per process; each test's device is asked afresh. */
    @After
    fun forgetCodecSupport() {
        // cachedSupported is static, so it is set with a null receiver, after setAccessible lets
        // reflection write it.
        SystemOpusEncoder::class.java.getDeclaredField("cachedSupported").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun showsListeningThenExitsThroughItsDialogWhenSpeechRecognitionIsUnavailable() {
        // With no IM session up the speech service answers 140008.
        if (LoginStore.shared.loginState.loginStatus.value == LoginStatus.LOGINED) ok("logout") { LoginStore.shared.logout(it) }
        // The host activity exists only to call start; the intent it fires is read back and used
        // to build AICallActivity.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // nanoTime keeps the robot id different on each run.
        AICallActivity.start(host, "@RBT#helper-${System.nanoTime()}")
        val intent = shadowOf(host).nextStartedActivity
        val activity = Robolectric.buildActivity(AICallActivity::class.java, intent).create().start().resume().get()
        assertEquals(activity.getString(R.string.uikit_ai_call_listening), activity.findViewById<TextView>(R.id.uikit_ai_call_status).text.toString())

        var dialog: Dialog? = null
        // Advances the main looper 50 ms at a time for up to 100 rounds, 5 s of simulated time,
        // until a showing AlertDialog appears; later rounds do nothing once it is found.
        repeat(100) {
            if (dialog == null) {
                shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
                dialog = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
            }
        }
        // Fails here if no dialog was showing within those rounds.
        val shown = dialog as? android.app.AlertDialog ?: throw AssertionError("no dialog")
        assertEquals(activity.getString(R.string.uikit_ai_call_asr_unavailable_title), shadowOf(shown).title.toString())
        shown.getButton(Dialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
