/*
 * Checks that AudioEffectStore, BaseBeautyStore and MusicStore take their state and events from
 * JSON pushed through EngineBridge.onEvent, keyed by event name, an ID and a property field.
 * Assertions follow each push directly, relying on onEvent applying the change before it returns.
 * The music test also checks the listener callback and the reset property clearing the state.
 */
package io.trtc.tuikit.atomicxcore.api

import android.os.Looper
import io.trtc.tuikit.atomicxcore.api.device.AudioChangerType
import io.trtc.tuikit.atomicxcore.api.device.AudioEffectStore
import io.trtc.tuikit.atomicxcore.api.device.BaseBeautyStore
import io.trtc.tuikit.atomicxcore.api.device.MusicListener
import io.trtc.tuikit.atomicxcore.api.device.MusicPlayStatus
import io.trtc.tuikit.atomicxcore.api.device.MusicStore
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Audio effects, beauty and music only follow what the engine pushes; the stand-in keeps none of
 * that state, so the pushes go in through EngineBridge.onEvent as the native engine sends them.
 */
@RunWith(RobolectricTestRunner::class)
class EffectAndMusicStoresTest {

    /**
     * The empty ID is used for stores got through shared(), the per-live ID for stores made by
     * create.
     */
    private fun push(event: String, id: String, json: String) = EngineBridge.shared.onEvent(event, id, json)

    @Test
    fun effectAndBeautyLevelsFollowThePushedState() {
        val effects = AudioEffectStore.shared()
        val beauty = BaseBeautyStore.shared()
        // The value is sent as 2.0; the store still maps it to the entry whose value is 2, so
        // numeric JSON need not be an integer.
        push("AudioEffectModule.stateChanged", "", """{"property":"audioChangerType","audioChangerType":2.0}""")
        push("BaseBeautyModule.stateChanged", "", """{"property":"smoothLevel","smoothLevel":6}""")
        assertEquals(AudioChangerType.entries.first { it.value == 2 }, effects.audioEffectState.audioChangerType.value)
        // The integer 6 arrives in a float state field as 6f.
        assertEquals(6f, beauty.baseBeautyState.smoothLevel.value)

        push("AudioEffectModule.stateChanged", "", """{"property":"audioChangerType","audioChangerType":999}""")
        // An unknown value, 999, falls back to NONE instead of leaving the previous type.
        assertEquals(AudioChangerType.NONE, effects.audioEffectState.audioChangerType.value)
    }

    @Test
    fun musicPlaysReportsCompletionAndResets() {
        // Music pushes are matched by the ID given here, so they use the same ID.
        val store = MusicStore.create("live-music")
        val heard = mutableListOf<String>()
        val listener = object : MusicListener() {
            override fun onPlayCompleted(url: String) {
                heard.add("done $url")
            }
        }
        store.addMusicListener(listener)
        var started = false
        store.startPlay("/sdcard/song.mp3", object : CompletionHandler {
            override fun onSuccess() {
                started = true
            }
        })
        // Only the startPlay completion needs the idle; the pushes below take effect on their own.
        shadowOf(Looper.getMainLooper()).idle()
        push("MusicModule.stateChanged", "live-music", """{"property":"playURL","playURL":"/sdcard/song.mp3"}""")
        push("MusicModule.stateChanged", "live-music", """{"property":"playStatus","playStatus":1}""")
        push("MusicModule.event", "live-music", """{"type":"onPlayCompleted","playURL":"/sdcard/song.mp3"}""")

        assertEquals(true, started)
        assertEquals("/sdcard/song.mp3", store.musicState.playURL.value)
        // playStatus 1 maps to PLAYING.
        assertEquals(MusicPlayStatus.PLAYING, store.musicState.playStatus.value)
        assertEquals(listOf("done /sdcard/song.mp3"), heard)

        // The reset property carries no value and returns playURL to null and playStatus to IDLE.
        push("MusicModule.stateChanged", "live-music", """{"property":"reset"}""")
        assertEquals(null, store.musicState.playURL.value)
        assertEquals(MusicPlayStatus.IDLE, store.musicState.playStatus.value)
    }
}
