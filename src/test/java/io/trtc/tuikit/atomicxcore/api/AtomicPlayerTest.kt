/*
 * Runs an AtomicPlayer through a live session: it joins a channel, then engine pushes arrive
 * through EngineBridge.onEvent to drive playback status and the live-ended callback. The listener
 * records end reasons, and LikeStore.create is used to see whether the live's stores are kept
 * after the end.
 */
package io.trtc.tuikit.atomicxcore.api

import android.os.Looper
import io.trtc.tuikit.atomicxcore.api.live.AtomicPlayer
import io.trtc.tuikit.atomicxcore.api.live.LikeStore
import io.trtc.tuikit.atomicxcore.api.live.PlayerListener
import io.trtc.tuikit.atomicxcore.api.live.PlayerPlaybackStatus
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AtomicPlayerTest {

    @Test
    fun playerJoinsFollowsPlaybackAndDropsTheLiveStoresWhenTheLiveEnds() {
        val player = AtomicPlayer()
        val ended = mutableListOf<PlayerListener.EndedReason>()
        val listener = object : PlayerListener() {
            override fun liveEnded(reason: PlayerListener.EndedReason) {
                ended.add(reason)
            }
        }
        player.addListener(listener)
        var joined = false
        player.joinChannel("live-9", object : CompletionHandler {
            override fun onSuccess() {
                joined = true
            }
        })
        // The join completion is delivered on the main looper, so it runs only once the queue is
        // idled.
        shadowOf(Looper.getMainLooper()).idle()
        val likes = LikeStore.create("live-9")

        // The event name, live ID and property field together route this JSON to the player's
        // playbackStatus, where 2 maps to PLAYING.
        EngineBridge.shared.onEvent("AtomicPlayer.stateChanged", "live-9", """{"property":"playbackStatus","playbackStatus":2}""")
        // No idle follows these pushes; the assertions rely on onEvent applying them before it
        // returns.
        EngineBridge.shared.onEvent("AtomicPlayer.event", "live-9", """{"type":"onLiveEnded","reason":0}""")

        assertEquals(true, joined)
        assertEquals(PlayerPlaybackStatus.PLAYING, player.getState().playbackStatus.value)
        assertEquals(listOf(PlayerListener.EndedReason.parse(0)), ended)
        // A distinct instance for the same live ID shows the earlier LikeStore was dropped when
        // the live ended.
        assertNotSame(likes, LikeStore.create("live-9"))
    }
}
