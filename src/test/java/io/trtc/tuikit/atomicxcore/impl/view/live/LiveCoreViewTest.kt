/*
 * Checks that a LiveCoreView bound to one live ID lays out one TUIVideoView per seat from
 * CoreViewModule.stateChanged events for that ID. Layouts sent for another live must be ignored. A
 * LiveListModule event sets the current live first, then seat layouts for live-5 and live-6
 * arrive. The view's layoutMultiStreamLayer is then read for the users behind its video views.
 */
package io.trtc.tuikit.atomicxcore.impl.view.live

import android.app.Activity
import android.os.Looper
import io.trtc.tuikit.atomicxcore.api.live.SeatInfo
import io.trtc.tuikit.atomicxcore.api.login.LoginStore
import io.trtc.tuikit.atomicxcore.api.view.LiveCoreView
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
import io.trtc.tuikit.atomicxcore.impl.view.TUIVideoView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The engine stand-in keeps no live state, so the current live and the seat layout are sent
 * through EngineBridge.onEvent as the native engine sends them.
 */
@RunWith(RobolectricTestRunner::class)
class LiveCoreViewTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Builds one seat's JSON with a 360×640 region at horizontal offset x, so seats 0 and 1 at x 0
     * and 360 fill the 720-wide canvas side by side.
     */
    private fun seat(index: Int, userID: String, x: Int) =
        """{"index":$index,"userInfo":{"userID":"$userID","liveID":"live-5"},"region":{"x":$x,"y":0,"w":360,"h":640,"zorder":1}}"""

    @Test
    fun enteredLiveShowsAVideoViewPerSeatOfItsOwnLayoutOnly() {
        // The value is unused; the line only touches LoginStore.shared before the login call.
        LoginStore.shared.loginState
        EngineBridge.invokeWithCompletion(
            "LoginModule.login", mapOf("sdkAppID" to 1400000001, "userID" to "alice", "userSig" to "sig"), null
        )
        idle()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = LiveCoreView(activity)
        view.setLiveID("live-5")
        activity.setContentView(view)
        idle()

        EngineBridge.shared.onEvent("LiveListModule.stateChanged", "",
            """{"property":"currentLive","currentLive":{"liveID":"live-5"}}""")
        idle()
        val layout = """{"property":"seatList","seatList":{"canvas":{"w":720,"h":640,"templateID":600},"seatList":[${seat(0, "alice", 0)},${seat(1, "bob", 360)}]}}"""
        EngineBridge.shared.onEvent("CoreViewModule.stateChanged", "live-5", layout)
        // The same layout under live-6 with carol in bob's seat, and carol must not appear in this
        // view.
        EngineBridge.shared.onEvent("CoreViewModule.stateChanged", "live-6", layout.replace("bob", "carol"))
        idle()

        // Each video view carries its SeatInfo as its tag, which gives the seat's user.
        val users = (0 until view.layoutMultiStreamLayer.childCount)
            .map { view.layoutMultiStreamLayer.getChildAt(it) }
            .filterIsInstance<TUIVideoView>()
            .map { (it.tag as SeatInfo).userInfo.userID }
        assertEquals(listOf("alice", "bob"), users)
    }
}
