/*
 * Checks that room stores follow the engine's events. A room created through RoomStore reports
 * success once the main looper runs, then takes its current room from a RoomStore.stateChanged
 * event. A RoomParticipantStore passes a kick for its own room to its listener. Each test makes
 * the call first, then feeds the state or event that answers it.
 */
package io.trtc.tuikit.atomicxcore.api

import android.os.Looper
import io.trtc.tuikit.atomicxcore.api.room.CreateRoomOptions
import io.trtc.tuikit.atomicxcore.api.room.KickedOutOfRoomReason
import io.trtc.tuikit.atomicxcore.api.room.RoomParticipantListener
import io.trtc.tuikit.atomicxcore.api.room.RoomParticipantStore
import io.trtc.tuikit.atomicxcore.api.room.RoomStore
import io.trtc.tuikit.atomicxcore.api.room.RoomType
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The engine stand-in answers room calls with success and keeps no room state, so the room's
 * state and events are sent through EngineBridge.onEvent as the native engine sends them.
 */
@RunWith(RobolectricTestRunner::class)
class RoomStoresTest {

    @Test
    fun roomIsCreatedAndBecomesTheCurrentRoom() {
        val store = RoomStore.shared()
        var joined = false
        store.createAndJoinRoom("room-1", RoomType.STANDARD, CreateRoomOptions(roomName = "Standup"), object : CompletionHandler {
            override fun onSuccess() {
                joined = true
            }
        })
        // Runs the posted completion so onSuccess has set joined before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
        // The third argument is the event's JSON body, and roomType 1 is read back as
        // RoomType.STANDARD below.
        EngineBridge.shared.onEvent("RoomStore.stateChanged", "",
            """{"property":"currentRoom","currentRoom":{"roomID":"room-1","roomName":"Standup","roomType":1}}""")

        assertEquals(true, joined)
        assertEquals("room-1", store.state.currentRoom.value?.roomID)
        assertEquals(RoomType.STANDARD, store.state.currentRoom.value?.roomType)
    }

    @Test
    fun kickedParticipantHearsTheReasonAndTheRoomStoresAreDropped() {
        val store = RoomParticipantStore.create("room-2")
        val heard = mutableListOf<String>()
        val listener = object : RoomParticipantListener() {
            override fun onKickedFromRoom(reason: KickedOutOfRoomReason, message: String) {
                heard.add("$reason $message")
            }
        }
        store.addRoomParticipantListener(listener)

        // This event is for room-3, so it must not reach room-2's listener, and heard ends with
        // only the room-2 entry.
        EngineBridge.shared.onEvent("RoomParticipantStore.event", "room-3", """{"type":"onKickedFromRoom","reason":2,"message":"other"}""")
        EngineBridge.shared.onEvent("RoomParticipantStore.event", "room-2", """{"type":"onKickedFromRoom","reason":2,"message":"bye"}""")

        // Reason code 2 maps to KICKED_BY_SERVER, and the enum's name plus the message gives the
        // single string "KICKED_BY_SERVER bye".
        assertEquals(listOf("KICKED_BY_SERVER bye"), heard)
        // After the kick, create for the same room returns a new store rather than the one held
        // above.
        assertNotSame(store, RoomParticipantStore.create("room-2"))
    }
}
