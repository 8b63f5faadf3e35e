package com.tencent.qcloud.tuikit.tuicallkit

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import com.tencent.qcloud.tuikit.tuicallkit.call.CallKitConfig
import com.tencent.qcloud.tuikit.tuicallkit.call.callview.CallActivity
import com.tencent.qcloud.tuikit.tuicallkit.call.callview.overlays.WaitingParticipantsView
import com.tencent.qcloud.tuikit.tuicallkit.call.incoming.IncomingBannerView
import io.trtc.tuikit.atomicx.common.util.NotifyParams
import io.trtc.tuikit.atomicx.common.util.TUIEventBus
import io.trtc.tuikit.atomicxcore.api.ai.AITranscriberStore
import io.trtc.tuikit.atomicxcore.api.call.CallMediaType
import io.trtc.tuikit.atomicxcore.api.call.CallParams
import io.trtc.tuikit.atomicxcore.api.call.CallParticipantStatus
import io.trtc.tuikit.atomicxcore.api.call.CallStore
import io.trtc.tuikit.atomicxcore.api.device.DeviceStatus
import io.trtc.tuikit.atomicxcore.api.device.DeviceStore
import io.trtc.tuikit.atomicxcore.api.login.LoginStore
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import standin.engine.EngineStandIn

/** The call kit as the chat starts it (TUICallKit), on the engine stand-in; the local user is alice. */
@RunWith(RobolectricTestRunner::class)
class TUICallKitTest {
    private lateinit var app: Application
    private lateinit var host: ActivityController<ComponentActivity>
    private lateinit var kit: TUICallKit
    private val screens = mutableListOf<ActivityController<CallActivity>>()
    /**
     * Read afresh on each use, so every assertion sees the store's state at that moment.
     */
    private val call get() = CallStore.shared.observerState.activeCall.value
    private val selfStatus get() = CallStore.shared.observerState.selfInfo.value.status

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.POST_NOTIFICATIONS)
        host = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        kit = TUICallKit.createInstance(host.get())
        LoginStore.shared.login(app, 1400000001, "alice", "sig-alice", null)
        // Lets the login and the kit's reaction to it run before each test body.
        idle()
    }

    @After
    fun tearDown() {
        // An empty callId means no active call; hanging up only when one is left lets the next
        // test start idle.
        if (call.callId.isNotEmpty()) CallStore.shared.hangup(null)
        idle()
        // The screens leave the window, so their views stop collecting before the next test.
        screens.forEach {
            (it.get().window.decorView as ViewGroup).removeAllViews()
            it.destroy()
        }
        idle()
    }

    @Test
    fun outgoingAudioCallOpensTheCallScreenAndEndsWithNoAnswer() {
        kit.calls(listOf("bob"), CallMediaType.Audio, null, null)
        idle()
        // The kit only starts CallActivity through an intent; tests that need the screen build it
        // later from that intent.
        assertEquals(CallActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // Advancing the main looper's clock by 31 s runs out the wait for an answer, after which
        // the call is gone and the no-answer toast is the latest one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertEquals("", call.callId)
        assertEquals(app.getString(R.string.tuicallkit_call_peer_no_answer), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun hangUpFromTheCallScreenEndsTheAnsweredCall() {
        kit.calls(listOf("bob"), CallMediaType.Audio, null, null)
        idle()
        val screen = openCallScreen()
        EngineStandIn.remoteAction("bob", "accept")
        idle()
        assertEquals(CallParticipantStatus.Accept, selfStatus)

        // Relies on hang-up being the last control button in an audio call's panel.
        controlButtons(screen.get()).last().performClick()
        idle()
        assertEquals("", call.callId)
        assertTrue(screen.get().isFinishing)
    }

    @Test
    fun incomingCallInTheForegroundShowsTheBannerAndIsAcceptedFromIt() {
        // Gives carol a display name, so the banner has a name to replace the ID with.
        com.tencent.imsdk.v2.V2TIMManager.importAccountForBackend("carol", "Carol")
        EngineStandIn.ringFrom("carol", 1, 30)
        idle()
        val banner = findView(host.get().window.decorView, IncomingBannerView::class.java)
        assertNotNull(banner)
        // The inviter's name replaces the ID and stays when the banner loads the same inviter again.
        repeat(50) { if (findText(banner!!, "Carol") == null) { Thread.sleep(10); idle() } }
        banner!!.reload()
        idle()
        assertNotNull(findText(banner, "Carol"))

        // The banner's last child is taken as the accept button; the next test takes the one
        // before it as reject.
        banner!!.getChildAt(banner.childCount - 1).performClick()
        idle()
        assertEquals(CallParticipantStatus.Accept, selfStatus)
    }

    @Test
    fun incomingCallRejectedFromTheBannerEndsIt() {
        EngineStandIn.ringFrom("carol", 1, 30)
        idle()
        val banner = findView(host.get().window.decorView, IncomingBannerView::class.java)!!
        banner.getChildAt(banner.childCount - 2).performClick()
        idle()
        assertEquals("", call.callId)
    }

    @Test
    fun incomingCallInTheBackgroundPostsTheCallNotification() {
        // Pausing and stopping the host puts the app in the background, where the incoming call is
        // expected as a notification under ID 4201 rather than as a banner.
        host.pause().stop()
        EngineStandIn.ringFrom("carol", 2, 30)
        idle()
        val manager = app.getSystemService(NotificationManager::class.java)
        assertNotNull(shadowOf(manager).getNotification(4201))
    }

    @Test
    fun acceptingOnTheRingingScreenAsksForTheMicrophoneFirst() {
        // With the microphone denied, accepting must first ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        EngineStandIn.ringFrom("carol", 1, 30)
        idle()
        // Clicking the banner body, rather than its buttons, opens the full ringing screen.
        findView(host.get().window.decorView, IncomingBannerView::class.java)!!.performClick()
        idle()
        val screen = openCallScreen()
        val ringing = findView(screen.get().window.decorView, WaitingParticipantsView::class.java)!!
        // The ringing view's second child holds the answer buttons, and index 1 among them is used
        // as accept.
        val buttons = ringing.getChildAt(1) as ViewGroup

        buttons.getChildAt(1).performClick()
        idle()
        // Still Waiting: the answer is held back until the permission result arrives.
        assertEquals(CallParticipantStatus.Waiting, selfStatus)
        val request = shadowOf(screen.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The permission result is delivered by hand with the recorded request code and the
        // granted result.
        screen.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertEquals(CallParticipantStatus.Accept, selfStatus)
    }

    @Test
    fun controlPanelTurnsMicrophoneAndCameraOffAndFlipsTheCamera() {
        kit.calls(listOf("bob"), CallMediaType.Video, null, null)
        idle()
        val screen = openCallScreen()
        EngineStandIn.remoteAction("bob", "accept")
        idle()
        val devices = DeviceStore.shared().deviceState
        assertEquals(DeviceStatus.ON, devices.microphoneStatus.value)
        assertEquals(DeviceStatus.ON, devices.cameraStatus.value)
        // Recorded so the flip can be checked against whichever camera the call started on.
        val front = devices.isFrontCamera.value
        // Two rows: microphone, speaker, camera; more, hang up, flip.
        val buttons = controlButtons(screen.get())

        buttons[0].performClick()
        buttons[2].performClick()
        buttons[5].performClick()
        idle()
        assertEquals(DeviceStatus.OFF, devices.microphoneStatus.value)
        assertEquals(DeviceStatus.OFF, devices.cameraStatus.value)
        assertEquals(!front, devices.isFrontCamera.value)
    }

    @Test
    fun theSpeakerBubbleSwitchesTheAudioRoute() {
        // The system reports its built-in earpiece and speaker.
        EngineStandIn.onDeviceSnapshot(1L, "{\"speakers\":[{\"id\":\"speaker_0\",\"name\":\"earpiece\"}," +
            "{\"id\":\"speaker_1\",\"name\":\"speakerphone\"}]}")
        kit.calls(listOf("bob"), CallMediaType.Audio, null, null)
        idle()
        val screen = openCallScreen()
        EngineStandIn.remoteAction("bob", "accept")
        idle()
        val devices = DeviceStore.shared().deviceState
        assertEquals("speaker_0", devices.currentSpeaker.value.deviceId)

        // Index 1 is the speaker control, which opens a bubble with one row per route.
        controlButtons(screen.get())[1].performClick()
        idle()
        // The match is the row's label, a TextView; its parent is the clickable row.
        val speakerRow = findText(screen.get().window.decorView, app.getString(R.string.tuicallkit_route_speaker))!!
        (speakerRow.parent as View).performClick()
        idle()
        assertEquals("speaker_1", devices.currentSpeaker.value.deviceId)
    }

    @Test
    fun minimizedCallReturnsFromTheChipOnTheOtherScreen() {
        // Turns on picture-in-picture support so the minimize button has that feature available.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        kit.calls(listOf("bob"), CallMediaType.Audio, null, null)
        idle()
        // The host is paused before the screen opens, as it would be when the call activity comes
        // to the front.
        host.pause()
        val screen = openCallScreen()
        EngineStandIn.remoteAction("bob", "accept")
        idle()

        // The top bar's first child is the minimize button.
        val topBar = screen.get().findViewById<ViewGroup>(R.id.top_bar)
        topBar.getChildAt(0).performClick()
        // Pausing the call screen and resuming the host put the chat back in front while the call
        // goes on.
        screen.pause()
        host.resume()
        idle()
        val chip = findText(host.get().window.decorView, app.getString(R.string.tuicallkit_return_to_call))
        assertNotNull(chip)

        chip!!.performClick()
        val intent = shadowOf(host.get()).nextStartedActivity
        assertEquals(CallActivity::class.java.name, intent.component?.className)
        // The intent names the active call in EXTRA_EXPECTED_CALL_ID.
        assertEquals(call.callId, intent.getStringExtra(CallActivity.EXTRA_EXPECTED_CALL_ID))
    }

    @Test
    fun groupCallToastsMembersWhoJoinAndLeave() {
        kit.calls(listOf("bob", "carol"), CallMediaType.Audio, CallParams().apply { chatGroupId = "g1" }, null)
        idle()
        openCallScreen()
        EngineStandIn.remoteAction("bob", "accept")
        idle()
        assertEquals(app.getString(R.string.tuicallkit_call_member_joined, "bob"), ShadowToast.getTextOfLatestToast())

        EngineStandIn.remoteAction("carol", "accept")
        // Carol accepts before bob hangs up, so a member remains and the latest toast reports bob
        // leaving.
        EngineStandIn.remoteAction("bob", "hangup")
        idle()
        assertEquals(app.getString(R.string.tuicallkit_call_member_left, "bob"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aiTranscriptionStartsAndStopsWithTheSettingDuringTheCall() {
        kit.calls(listOf("bob"), CallMediaType.Audio, null, null)
        idle()
        EngineStandIn.remoteAction("bob", "accept")
        idle()
        // Taken from a store created for the active call's ID and read after each toggle below.
        val running = AITranscriberStore.create(call.callId).transcriberState.isTranscriptionRunning

        // The setting changes mid-call, and the transcriber is expected to follow it both ways.
        CallKitConfig.shared.updateAITranscriber(true)
        idle()
        assertTrue(running.value)

        CallKitConfig.shared.updateAITranscriber(false)
        idle()
        assertFalse(running.value)
    }

    @Test
    fun startCallEventFromTheChatStartsAGroupCall() {
        // The chat requests a call over the event bus with string keys; "video" is expected to
        // arrive as CallMediaType.Video.
        TUIEventBus.shared.notify("call.startCall", null, NotifyParams(mapOf(
            "participantIds" to listOf("bob", "carol"), "mediaType" to "video", "chatGroupId" to "g1")))
        idle()
        assertEquals("g1", call.chatGroupId)
        assertEquals(CallMediaType.Video, call.mediaType)
        assertEquals(setOf("bob", "carol"), call.inviteeIds.toSet())
        assertEquals(CallActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    private fun openCallScreen(): ActivityController<CallActivity> {
        // Uses the intent the kit started when there is one, and otherwise a plain CallActivity
        // intent.
        val intent = shadowOf(app).nextStartedActivity ?: Intent(app, CallActivity::class.java)
        return Robolectric.buildActivity(CallActivity::class.java, intent).setup().also {
            screens.add(it)
            idle()
        }
    }

    private fun controlButtons(screen: CallActivity): List<View> {
        val found = mutableListOf<View>()
        // Collects only views with the control_button ID inside the control panel, in hierarchy
        // order, which the tests index into.
        collect(screen.findViewById(R.id.control_panel), found) { it.id == R.id.control_button }
        return found
    }

    private fun <T : View> findView(root: View, type: Class<T>): T? {
        val found = mutableListOf<View>()
        collect(root, found) { type.isInstance(it) }
        return found.firstOrNull()?.let { type.cast(it) }
    }

    private fun findText(root: View, text: String): View? {
        val found = mutableListOf<View>()
        // Only views that are shown count, so a hidden view with the same text is skipped.
        collect(root, found) { it is android.widget.TextView && it.text.toString() == text && it.isShown }
        return found.firstOrNull()
    }

    /**
     * Depth-first with each parent before its children, so the first match is the earliest in tree
     * order.
     */
    private fun collect(view: View, into: MutableList<View>, match: (View) -> Boolean) {
        if (match(view)) into.add(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), into, match)
    }

    /**
     * Runs the main-looper tasks that are due now, without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
