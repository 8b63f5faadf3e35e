/*
 * Checks that AITranscriberStore instances are kept apart by room ID and that their transcription
 * state follows start and update calls. Results arrive through posted main-looper tasks, so each
 * test runs idle before reading the recorded codes.
 */
package io.trtc.tuikit.atomicxcore.api

import android.os.Looper
import io.trtc.tuikit.atomicxcore.api.ai.AITranscriberStore
import io.trtc.tuikit.atomicxcore.api.ai.SourceLanguage
import io.trtc.tuikit.atomicxcore.api.ai.TranscriptionConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AITranscriberStoreTest {

    /**
     * Runs the main looper's queued tasks, where the completions and state updates are delivered.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Returns a CompletionHandler and the list it fills, recording 0 on success and the failure
     * code otherwise, so one list shows both which callback ran and how many times.
     */
    private fun codes(): Pair<CompletionHandler, MutableList<Int>> {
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

    @Test
    fun transcriptionStartsForItsOwnRoomOnly() {
        val room = AITranscriberStore.create("call-1")
        val other = AITranscriberStore.create("call-2")
        val (completion, codes) = codes()
        room.startTranscription(SourceLanguage.ENGLISH, TranscriptionConfig(enableTranslation = true), completion)
        idle()

        assertEquals(listOf(0), codes)
        assertEquals(true, room.transcriberState.isTranscriptionRunning.value)
        assertEquals(SourceLanguage.ENGLISH, room.transcriberState.selfLanguage.value)
        assertEquals(true, room.transcriberState.transcriptionConfig.value.enableTranslation)
        // A store for a different room ID must not pick up the state of the started one.
        assertEquals(false, other.transcriberState.isTranscriptionRunning.value)
    }

    @Test
    fun updatingInterpretationThatNeverStartedFails() {
        val (completion, codes) = codes()
        AITranscriberStore.create("call-3").updateInterpretation(SourceLanguage.CHINESE, completion = completion)
        idle()
        // Updating interpretation with no running transcription reports code -1 through onFailure.
        assertEquals(listOf(-1), codes)
    }
}
