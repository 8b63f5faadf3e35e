/*
 * Sends a raw JSON string to the engine's callExperimental command with no liveID, and keeps
 * UserVideoStatusChangeInfo as a deprecated alias of VideoStateChange.
 */
package io.trtc.tuikit.atomicxcore.impl.view.live

import io.trtc.tuikit.atomicxcore.engine.EngineBridge

internal fun callExperimental(json: String) {
    EngineBridge.invoke("callExperimental", mapOf("json" to json))
}

@Deprecated(
    message = "Use VideoStateChange instead.",
    replaceWith = ReplaceWith("VideoStateChange")
)
typealias UserVideoStatusChangeInfo = VideoStateChange
