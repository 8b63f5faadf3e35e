/*
 * Checks that DeviceStore.shared reflects microphone and audio-route changes in deviceState once
 * the main looper has run the queued engine results.
 */
package io.trtc.tuikit.atomicxcore.api

import android.os.Looper
import io.trtc.tuikit.atomicxcore.api.device.AudioRoute
import io.trtc.tuikit.atomicxcore.api.device.DeviceStatus
import io.trtc.tuikit.atomicxcore.api.device.DeviceStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceStoreTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun microphoneOpensAndClosesAndTheAudioRouteFollowsTheEngine() {
        val store = DeviceStore.shared()
        var succeeded = false
        store.openLocalMicrophone(object : CompletionHandler {
            override fun onSuccess() {
                succeeded = true
            }
        })
        idle()
        assertEquals(true, succeeded)
        assertEquals(DeviceStatus.ON, store.deviceState.microphoneStatus.value)

        // setAudioRoute takes no completion, so only the state after idling shows it took effect.
        store.setAudioRoute(AudioRoute.EARPIECE)
        idle()
        assertEquals(AudioRoute.EARPIECE, store.deviceState.currentAudioRoute.value)

        store.closeLocalMicrophone()
        idle()
        assertEquals(DeviceStatus.OFF, store.deviceState.microphoneStatus.value)
    }
}
