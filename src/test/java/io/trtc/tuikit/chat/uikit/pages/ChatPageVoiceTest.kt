/*
 * Robolectric tests of hold-to-talk recording on the chat input. Before each test, the page is
 * opened and the voice button switches the input to the hold-to-talk button. Each test then
 * dispatches touch events to that button and moves the simulated clock to stand for the finger's
 * time down. Results are read from the audio messages in the store and from the latest toast.
 */
package io.trtc.tuikit.chat.uikit.pages

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMSDKListener
import io.trtc.tuikit.atomicxcore.api.message.AudioMessagePayload
import io.trtc.tuikit.atomicxcore.idleUntil
import io.trtc.tuikit.atomicxcore.loginAs
import io.trtc.tuikit.atomicxcore.uniqueUser
import io.trtc.tuikit.chat.uikit.components.common.ConversationIDUtil
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatPageVoiceTest {
    private val peer = uniqueUser("peer")
    private val me = uniqueUser("me")
    private lateinit var h: ChatPageHarness

    @Before
    fun openChat() {
        loginAs(peer)
        loginAs(me)
        h = ChatPageHarness(ConversationIDUtil.fromUser(peer))
        shadowOf(Looper.getMainLooper()).idle()
        h.input.voiceButton.performClick()
        assertEquals(View.VISIBLE, h.input.holdToTalkButton.visibility)
    }

    private fun touch(action: Int, x: Float = 10f, y: Float = 10f) {
        // The down time and the event time are both the current simulated time, so the gesture's
        // timing depends only on hold().
        val now = SystemClock.uptimeMillis()
        h.input.holdToTalkButton.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    /** The finger stays down for [ms] on the simulated clock. */
    private fun hold(ms: Long) = ShadowSystemClock.advanceBy(Duration.ofMillis(ms))

    /**
     * Keeps only the audio payloads from the stored messages; any text messages are dropped.
     */
    private fun voices() = h.storedMessages().mapNotNull { it.messagePayload as? AudioMessagePayload }

    @Test
    fun holdingTwoSecondsOrMoreSendsTheVoice() {
        touch(MotionEvent.ACTION_DOWN)
        hold(2_600)
        touch(MotionEvent.ACTION_UP)
        idleUntil("voice message") { voices().isNotEmpty() }
        // A hold of 2 600 ms is stored as 3 seconds.
        assertEquals(3, voices().single().audioDuration)
    }

    @Test
    fun releasingBeforeTwoSecondsSendsNothing() {
        touch(MotionEvent.ACTION_DOWN)
        hold(1_200)
        touch(MotionEvent.ACTION_UP)
        // Runs the tasks due after the release, so a send, if there were one, would already be
        // under way before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(voices().isEmpty())
        val tooShort = h.activity.getString(io.trtc.tuikit.chat.uikit.R.string.message_input_record_too_short)
        // endsWith allows for text placed before the too-short message in the toast.
        assertTrue(ShadowToast.getTextOfLatestToast().orEmpty().endsWith(tooShort))
    }

    @Test
    fun recordingStopsAndSendsAtSixtySeconds() {
        touch(MotionEvent.ACTION_DOWN)
        hold(61_000)
        // Runs the tasks that fall due during the 61 seconds, including the stop at the 60-second
        // cap, before the finger lifts.
        shadowOf(Looper.getMainLooper()).idle()
        idleUntil("capped voice message") { voices().isNotEmpty() }
        assertEquals(60, voices().single().audioDuration)
        touch(MotionEvent.ACTION_UP)
        // Lifting after the cap adds no second voice message.
        assertEquals(1, voices().size)
    }

    @Test
    fun slidingOntoCancelSendsNothing() {
        touch(MotionEvent.ACTION_DOWN)
        hold(2_600)
        // Lets the recording UI update after the hold, before the finger moves.
        shadowOf(Looper.getMainLooper()).idle()
        val metrics = h.activity.resources.displayMetrics
        // The cancel button sits 72dp from the start edge and 107dp above the bottom, 80dp square.
        val x = 112 * metrics.density
        // The target is the cancel button's centre: x is 72 + 80/2 = 112 dp from the start edge,
        // and y is 107 + 80/2 = 147 dp above the bottom.
        val y = metrics.heightPixels - 147 * metrics.density
        touch(MotionEvent.ACTION_MOVE, x, y)
        touch(MotionEvent.ACTION_UP, x, y)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(voices().isEmpty())
    }

    @Test
    fun slidingOntoToTextRecognisesOnTheStandInWhichHearsNoWords() {
        val results = mutableListOf<Any?>()
        V2TIMManager.getInstance().addIMSDKListener(object : V2TIMSDKListener() {
            override fun onExperimentalNotify(key: String, param: Any?) {
                // Collects every transcription response, so the test can check that exactly one
                // arrived and that it was the final one.
                if (key == "onRecvRealtimeTranscriberResponse") results += param
            }
        })
        touch(MotionEvent.ACTION_DOWN)
        hold(2_600)
        shadowOf(Looper.getMainLooper()).idle()
        val metrics = h.activity.resources.displayMetrics
        // The to-text button mirrors cancel at the end edge.
        val x = metrics.widthPixels - 112 * metrics.density
        val y = metrics.heightPixels - 147 * metrics.density
        touch(MotionEvent.ACTION_MOVE, x, y)
        touch(MotionEvent.ACTION_UP, x, y)
        val failed = h.activity.getString(io.trtc.tuikit.chat.uikit.R.string.message_input_convert_to_text_failed)
        // No words are recognised, so the failure toast ends the wait. No voice message is sent
        // either.
        idleUntil("recognition finished") { ShadowToast.getTextOfLatestToast().orEmpty().endsWith(failed) }
        assertEquals(true, (results.single() as Map<*, *>)["isFinished"])
        assertTrue(voices().isEmpty())
    }
}
