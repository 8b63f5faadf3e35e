/*
 * Sends usage reports through two SDK channels. Feature-usage and UI-platform reports go to the IM
 * manager's experimental API. Component reports go as a JSON command to the TRTC instance, which
 * is obtained with the shared application context. The framework value is shared state:
 * setFramework must run before reportComponent reads it.
 */
package io.trtc.tuikit.atomicxcore.impl.common

import com.tencent.imsdk.common.IMLog
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMValueCallback
import com.tencent.trtc.TRTCCloud
import kotlin.jvm.JvmStatic
import org.json.JSONObject

object DataReport {
    /**
     * Read by each later reportComponent call; it holds 1 until setFramework overwrites it.
     */
    private var framework = 1

    @JvmStatic
    fun reportAtomicMetrics(type: AtomicMetrics) {
        reportMetricsImpl(type.value)
    }

    @JvmStatic
    fun reportUIPlatform(platform: Int) {
        V2TIMManager.getInstance().callExperimentalAPI("setUIPlatform", platform, null)
    }

    @JvmStatic
    fun reportInteractionMetrics(type: InteractionMetrics) {
        reportMetricsImpl(type.value)
    }

    /**
     * Both metric enums end here, so AtomicMetrics and InteractionMetrics values share the single
     * UIComponentType key. Success is ignored, and failures are only logged.
     */
    private fun reportMetricsImpl(type: Int) {
        val data = JSONObject()
        data.put("UIComponentType", type.toLong())
        V2TIMManager.getInstance().callExperimentalAPI("reportTUIFeatureUsage", data.toString(), object : V2TIMValueCallback<Any?> {
            override fun onSuccess(any: Any?) {}

            override fun onError(code: Int, desc: String) {
                IMLog.e("AtomicXCore-DataReporter", "reportFeatureUsage failed: $code $desc")
            }
        })
    }

    @JvmStatic
    fun setFramework(framework: Int) {
        DataReport.framework = framework
    }

    @JvmStatic
    fun reportComponent(component: Int) {
        // Any exception while building the JSON or calling TRTC is swallowed, so a component
        // report never raises an error to its caller.
        try {
            val params = JSONObject()
            params.put("framework", framework)
            params.put("component", component)
            params.put("language", 2)
            val jsonObject = JSONObject()
            jsonObject.put("api", "setFramework")
            jsonObject.put("params", params)
            TRTCCloud.sharedInstance(ContextProvider.applicationContext)
                .callExperimentalAPI(jsonObject.toString())
        } catch (_: Exception) {
        }
    }
}
