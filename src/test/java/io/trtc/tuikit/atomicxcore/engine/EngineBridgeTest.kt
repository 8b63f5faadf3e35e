/*
 * Checks EngineBridge in both directions. invokeWithCompletion sends a module call to the engine
 * and answers on the main thread with either success or the engine's error code. A query handler
 * registered by name answers the engine's own questions with JSON. loginAs drains the main looper,
 * so the answer has run before it returns.
 */
package io.trtc.tuikit.atomicxcore.engine

import android.os.Looper
import android.widget.FrameLayout
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EngineBridgeTest {

    /**
     * Records the thread for a success and the error code for a failure, so a one-item list shows
     * which branch ran.
     */
    private fun loginAs(userSig: String): List<Any> {
        val results = mutableListOf<Any>()
        EngineBridge.invokeWithCompletion(
            "LoginModule.login",
            mapOf("sdkAppID" to 1400000001, "userID" to "alice", "userSig" to userSig),
            object : CompletionHandler {
                override fun onSuccess() {
                    results.add(Thread.currentThread())
                }

                override fun onFailure(code: Int, desc: String) {
                    results.add(code)
                }
            }
        )
        shadowOf(Looper.getMainLooper()).idle()
        return results
    }

    @Test
    fun invokeWithCompletionReachesTheEngineAndAnswersOnTheMainThread() {
        assertEquals(listOf(Looper.getMainLooper().thread), loginAs("sig-alice"))
    }

    @Test
    fun engineFailureReachesOnFailureWithItsCode() {
        // An empty userSig makes the login fail with code 6017.
        assertEquals(listOf<Any>(6017), loginAs(""))
    }

    @Test
    fun engineQueryIsAnsweredByTheQueryHandler() {
        val view = FrameLayout(RuntimeEnvironment.getApplication())
        val pointer = EngineBridge.nativeViewToPointer(view)
        val asked = mutableListOf<String>()
        EngineBridge.setQueryHandler("CoreViewModule.getLocalView") { params ->
            asked.add(params)
            """{"view":"$pointer"}"""
        }
        // The query handler is called while this call runs, so no looper idle is needed before the
        // assert, and the engine asks with the params "{}".
        EngineBridge.invokeWithCompletion("DeviceModule.openLocalCamera", mapOf("isFront" to true), null)
        assertEquals(listOf("{}"), asked)
    }
}
