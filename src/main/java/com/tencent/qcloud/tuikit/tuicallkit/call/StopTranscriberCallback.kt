/*
 * Completion handler for stop-transcription requests: success is ignored and failure is only
 * logged as a warning, with no staleness check.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call

import io.trtc.tuikit.atomicxcore.api.CompletionHandler

internal class StopTranscriberCallback : CompletionHandler {
    override fun onSuccess() = Unit

    override fun onFailure(code: Int, desc: String) {
        CallLauncher.logger.warn("stopTranscription failed: code=$code desc=$desc")
    }
}
