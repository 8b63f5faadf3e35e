/*
 * Checks that a CallCoreView attached after a group audio call starts picks the grid layout. It
 * must show one CallParticipantView per participant, the caller included. participantIds walks the
 * view tree to collect them, and hangUp ends the call after each test so the shared CallStore
 * starts free.
 */
package io.trtc.tuikit.atomicxcore.impl.view.call

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import io.trtc.tuikit.atomicxcore.api.call.CallMediaType
import io.trtc.tuikit.atomicxcore.api.call.CallStore
import io.trtc.tuikit.atomicxcore.api.view.CallCoreView
import io.trtc.tuikit.atomicxcore.api.view.CallLayoutTemplate
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallCoreViewTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Depth-first, and the children of a CallParticipantView are not searched.
     */
    private fun participantIds(view: View): List<String> = when (view) {
        is CallParticipantView -> listOf(view.getParticipantId())
        is ViewGroup -> (0 until view.childCount).flatMap { participantIds(view.getChildAt(it)) }
        else -> emptyList()
    }

    @After
    fun hangUp() {
        CallStore.shared.hangup(null)
        idle()
    }

    @Test
    fun groupCallShowsEveryParticipantInTheGrid() {
        EngineBridge.invokeWithCompletion(
            "LoginModule.login", mapOf("sdkAppID" to 1400000001, "userID" to "alice", "userSig" to "sig"), null
        )
        // alice calls bob and carol, so the grid should hold three participants.
        CallStore.shared.calls(listOf("bob", "carol"), CallMediaType.Audio, null, null)
        idle()

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = CallCoreView(activity)
        activity.setContentView(view)
        idle()

        assertEquals(CallLayoutTemplate.Grid, view.currentLayoutTemplate)
        // Sorted, because the grid's child order is not part of the check.
        assertEquals(listOf("alice", "bob", "carol"), participantIds(view).sorted())
    }
}
