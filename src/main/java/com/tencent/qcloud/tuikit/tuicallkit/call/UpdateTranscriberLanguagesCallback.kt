/*
 * Completion handler for transcription-language updates: success is ignored and failure is logged
 * as an error, with nothing shown to the user.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call

import io.trtc.tuikit.atomicxcore.api.CompletionHandler

internal class UpdateTranscriberLanguagesCallback : CompletionHandler {
    override fun onSuccess() = Unit

    override fun onFailure(code: Int, desc: String) {
        CallLauncher.logger.error("updateTranscription failed: code=$code desc=$desc")
    }
}
