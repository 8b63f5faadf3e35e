/*
 * Checks CallStore's pass-through to experimental engine APIs: a JSON request naming an api is
 * forwarded and answered, while bad input gets no callback. It then checks that an experimental
 * event subscription receives pushed JSON until its token is unsubscribed.
 */
package io.trtc.tuikit.atomicxcore.api

import android.os.Looper
import io.trtc.tuikit.atomicxcore.api.call.CallStore
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExperimentalApiTest {

    @Test
    fun callExperimentalApiPassesTheNamedCallThroughAndDropsMalformedInput() {
        val results = mutableListOf<String>()
        val callback = object : ExperimentalAPICallback {
            override fun onResult(code: Int, message: String, jsonStr: String) {
                results.add("$code")
            }
        }
        CallStore.shared.callExperimentalAPI("""{"api":"CallModule.enableVirtualBackground","params":{"enable":true}}""", callback)
        // A request without an api field and one that is not JSON both produce no callback, so
        // only one result is recorded.
        CallStore.shared.callExperimentalAPI("""{"params":{}}""", callback)
        CallStore.shared.callExperimentalAPI("not json", callback)
        shadowOf(Looper.getMainLooper()).idle()
        // The single "0" comes from the well-formed request, confirming it reached the engine and
        // succeeded.
        assertEquals(listOf("0"), results)

        val heard = mutableListOf<String>()
        // The returned token identifies this subscription and is the only handle for removing it.
        val token = CallStore.shared.subscribeExperimentalEvent("CallModule.onExperimental") { _, json -> heard.add(json) }
        EngineBridge.shared.onEvent("CallModule.onExperimental", "", """{"x":1}""")
        CallStore.shared.unsubscribeExperimentalEvent(token)
        EngineBridge.shared.onEvent("CallModule.onExperimental", "", """{"x":2}""")
        // Only the push made before unsubscribing reaches the handler; the later x 2 event is
        // dropped.
        assertEquals(listOf("""{"x":1}"""), heard)
    }
}
