/*
 * Completion handler for a start-transcription request, carrying the generation, call id and store
 * from the moment of the request. A failure counts only while all three still match CallLauncher's
 * current values; it is then logged, shown as a toast, and the AI transcriber setting is switched
 * off through CallLauncher's coroutine scope.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call

import com.tencent.qcloud.tuikit.tuicallkit.R
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitContext
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitToast
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.ai.AITranscriberStore
import kotlinx.coroutines.launch

internal class StartTranscriberCallback(
    private val generation: Int,
    private val callId: String,
    private val store: AITranscriberStore,
) : CompletionHandler {
    override fun onSuccess() = Unit

    override fun onFailure(code: Int, desc: String) {
        // Ignore failures from a transcription session that has since been replaced.
        if (generation != CallLauncher.transcriptionGeneration ||
            CallLauncher.runningCallId != callId ||
            CallLauncher.transcriber !== store
        ) return
        CallLauncher.logger.error("startTranscription failed: code=$code desc=$desc")
        // The failure message includes the raw code and description, separated by a space.
        CallKitToast.show(CallKitContext.requireContext().applicationContext.getString(R.string.tuicallkit_cc_start_failed, "$code $desc"))
        CallLauncher.scope.launch { CallKitConfig.shared.updateAITranscriber(false) }
    }
}
