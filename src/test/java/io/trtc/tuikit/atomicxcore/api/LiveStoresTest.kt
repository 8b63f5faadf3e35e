/*
 * Checks the per-live stores LikeStore and BarrageStore against JSON pushed through
 * EngineBridge.onEvent, addressed by live ID. Likes must reach only the store and listener of
 * their own live, and sendLike must complete once the main looper is idled. The barrage test
 * checks that a replace push updates listed messages by sequence and ignores the rest.
 */
package io.trtc.tuikit.atomicxcore.api

import android.os.Looper
import io.trtc.tuikit.atomicxcore.api.barrage.BarrageStore
import io.trtc.tuikit.atomicxcore.api.live.LikeListener
import io.trtc.tuikit.atomicxcore.api.live.LikeStore
import io.trtc.tuikit.atomicxcore.api.live.LiveUserInfo
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The engine stand-in keeps no live state, so what the engine would push is sent through
 * EngineBridge.onEvent, the entry the native engine uses.
 */
@RunWith(RobolectricTestRunner::class)
class LiveStoresTest {

    private fun push(event: String, liveID: String, json: String) = EngineBridge.shared.onEvent(event, liveID, json)

    @Test
    fun likesReachOnlyTheStoreOfTheirLive() {
        val heard = mutableListOf<String>()
        // Two stores with different IDs let the test show that pushes are not shared between
        // lives.
        val live1 = LikeStore.create("live-1")
        val live2 = LikeStore.create("live-2")
        val listener1 = object : LikeListener() {
            override fun onReceiveLikesMessage(liveID: String, totalLikesReceived: Long, sender: LiveUserInfo) {
                heard.add("1: $liveID $totalLikesReceived ${sender.userID}")
            }
        }
        val listener2 = object : LikeListener() {
            override fun onReceiveLikesMessage(liveID: String, totalLikesReceived: Long, sender: LiveUserInfo) {
                heard.add("2: $liveID")
            }
        }
        live1.addLikeListener(listener1)
        live2.addLikeListener(listener2)

        // The event goes to live-1 only, so listener2 never records anything.
        push("LikeModule.event", "live-1",
            """{"type":"onReceiveLikesMessage","liveID":"live-1","totalLikesReceived":12,"sender":{"userID":"bob"}}""")
        // The like count is a separate state push; the event above alone does not set it.
        push("LikeModule.stateChanged", "live-1", """{"property":"totalLikeCount","totalLikeCount":12}""")

        assertEquals(listOf("1: live-1 12 bob"), heard)
        assertEquals(12L, live1.likeState.totalLikeCount.value)
        // live-2 keeps its initial count of 0.
        assertEquals(0L, live2.likeState.totalLikeCount.value)

        var sent = false
        live1.sendLike(3, object : CompletionHandler {
            override fun onSuccess() {
                sent = true
            }
        })
        // The sendLike completion runs only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, sent)
    }

    @Test
    fun barrageReplaceUpdatesOnlyMessagesAlreadyListed() {
        val store = BarrageStore.create("live-3")
        // After this first push the list holds hi and yo, ordered by sequence 1 and 2.
        push("BarrageModule.stateChanged", "live-3",
            """{"property":"messageList","listModifyType":1,"messageList":[{"sequence":1,"textContent":"hi"},{"sequence":2,"textContent":"yo"}]}""")
        // With listModifyType 4, sequence 2 replaces yo with yo!, and sequence 9, which is not in
        // the list, is ignored rather than added, giving hi, yo!.
        push("BarrageModule.stateChanged", "live-3",
            """{"property":"messageList","listModifyType":4,"messageList":[{"sequence":2,"textContent":"yo!"},{"sequence":9,"textContent":"x"}]}""")
        assertEquals(listOf("hi", "yo!"), store.barrageState.messageList.value.map { it.textContent })
    }
}
