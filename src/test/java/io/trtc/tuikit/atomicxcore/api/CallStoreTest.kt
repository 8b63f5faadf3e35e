/*
 * Drives CallStore.shared through placing, accepting, rejecting and hanging up calls, with
 * EngineStandIn acting as the remote side. Each test signs in as alice and registers a listener
 * that turns callbacks into strings in events, so the order of callbacks can be compared. Every
 * engine call completes on the main looper, so idle must run between a call and the checks on it.
 * Teardown hangs up any call so the shared store starts the next test with no active call.
 */
package io.trtc.tuikit.atomicxcore.api

import android.os.Looper
import io.trtc.tuikit.atomicxcore.api.call.CallEndReason
import io.trtc.tuikit.atomicxcore.api.call.CallListener
import io.trtc.tuikit.atomicxcore.api.call.CallMediaType
import io.trtc.tuikit.atomicxcore.api.call.CallParticipantStatus
import io.trtc.tuikit.atomicxcore.api.call.CallStore
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.engine.EngineStandIn

@RunWith(RobolectricTestRunner::class)
class CallStoreTest {

    /**
     * JUnit creates a new instance per test, so this list starts empty each time.
     */
    private val events = mutableListOf<String>()
    private val listener = object : CallListener() {
        override fun onCallStarted(callId: String, mediaType: CallMediaType) {
            events.add("started $mediaType")
        }

        override fun onCallReceived(callId: String, mediaType: CallMediaType, userData: String) {
            events.add("received $mediaType")
        }

        override fun onCallEnded(callId: String, mediaType: CallMediaType, reason: CallEndReason, userId: String) {
            events.add("ended $reason by $userId")
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun result(): Pair<CompletionHandler, MutableList<Int>> {
        val codes = mutableListOf<Int>()
        return object : CompletionHandler {
            override fun onSuccess() {
                codes.add(0)
            }

            override fun onFailure(code: Int, desc: String) {
                codes.add(code)
            }
        } to codes
    }

    @Before
    fun logIn() {
        // Login passes a null completion, so the test does not wait on it; the idle below lets it
        // settle.
        EngineBridge.invokeWithCompletion(
            "LoginModule.login", mapOf("sdkAppID" to 1400000001, "userID" to "alice", "userSig" to "sig"), null
        )
        CallStore.shared.addListener(listener)
        idle()
    }

    @After
    fun tearDown() {
        // Hang up first and idle before removing the listener, so any end callback runs while the
        // listener is still attached.
        CallStore.shared.hangup(null)
        idle()
        CallStore.shared.removeListener(listener)
    }

    @Test
    fun oneToOneCallIsPlacedConnectedAndHungUp() {
        val (completion, codes) = result()
        CallStore.shared.calls(listOf("bob"), CallMediaType.Video, null, completion)
        idle()
        val state = CallStore.shared.observerState
        assertEquals(listOf(0), codes)
        assertEquals(CallMediaType.Video, state.activeCall.value.mediaType)
        assertEquals("alice", state.activeCall.value.inviterId)
        // Set equality ignores order, so linkedSetOf only states the expected members.
        assertEquals(linkedSetOf("bob"), state.activeCall.value.inviteeIds)
        // The list keeps the inviter first, and both are Waiting until someone accepts.
        assertEquals(
            listOf("alice" to CallParticipantStatus.Waiting, "bob" to CallParticipantStatus.Waiting),
            state.allParticipants.value.map { it.id to it.status }
        )

        EngineStandIn.remoteAction("bob", "accept")
        idle()
        // After bob accepts, alice's own status switches to Accept as well.
        assertEquals(CallParticipantStatus.Accept, state.selfInfo.value.status)

        CallStore.shared.hangup(null)
        idle()
        // The end is attributed to alice because she hung up.
        assertEquals(listOf("started Video", "ended Hangup by alice"), events)
        // An empty callId marks that no call is active any more.
        assertEquals("", state.activeCall.value.callId)
    }

    @Test
    fun incomingCallIsRejected() {
        EngineStandIn.ringFrom("carol", CallMediaType.Audio.value, 30)
        idle()
        val (completion, codes) = result()
        CallStore.shared.reject(completion)
        idle()
        assertEquals(listOf(0), codes)
        // A rejection ends the call with reason Reject, attributed to the user who rejected.
        assertEquals(listOf("received Audio", "ended Reject by alice"), events)
    }

    @Test
    fun acceptWithoutIncomingCallFailsWithTheEngineCode() {
        val (completion, codes) = result()
        CallStore.shared.accept(completion)
        idle()
        // With no incoming call the engine's failure code, -1, is passed to onFailure unchanged.
        assertEquals(listOf(-1), codes)
    }
}
