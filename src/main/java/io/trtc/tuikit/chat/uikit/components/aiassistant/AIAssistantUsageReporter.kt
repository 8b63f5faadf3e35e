/*
 * Reports assistant feature usage through an injected report function, which defaults to an
 * experimental IM SDK call. Message usage is reported at most once per reporter instance, while
 * every voice entry reports again.
 */
package io.trtc.tuikit.chat.uikit.components.aiassistant

import android.util.Log
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMValueCallback
import org.json.JSONObject

/** Reports AI assistant feature usage: the first sent message and each voice entry. */
internal class AIAssistantUsageReporter(
    private val report: (Int) -> Unit = ::reportFeatureUsage,
) {
    private var hasReportedMessageUsage: Boolean = false

    /**
     * Synchronized so that concurrent sends cannot both pass the flag check and report twice.
     */
    @Synchronized
    fun onMessageSent() {
        if (hasReportedMessageUsage) {
            return
        }
        // The flag is set before reporting, so a failed or throwing report is not retried.
        hasReportedMessageUsage = true
        report(MESSAGE_USAGE)
    }

    fun onVoiceEntered() {
        report(VOICE_ENTRY)
    }

    private companion object {
        const val TAG = "AIAssistantReporter"
        const val MESSAGE_USAGE = 1022
        const val VOICE_ENTRY = 1023

        /**
         * Sends JSON such as {"UIComponentType":1022}; errors are only logged.
         */
        fun reportFeatureUsage(type: Int) {
            val data = JSONObject().put("UIComponentType", type).toString()
            V2TIMManager.getInstance().callExperimentalAPI(
                "reportTUIFeatureUsage",
                data,
                object : V2TIMValueCallback<Any> {
                    override fun onSuccess(value: Any?) = Unit

                    override fun onError(code: Int, desc: String?) {
                        Log.w(TAG, "report $type failed: $code $desc")
                    }
                },
            )
        }
    }
}
