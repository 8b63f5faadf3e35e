/*
 * Obtains a push token by picking a channel for the detected device brand and calling that
 * channel's optional plugin through reflection. requestToken looks up the brand's certificate id
 * in PushConfig. If the id is positive it calls callVendorPlugin; otherwise it goes straight to
 * tryFcm. callVendorPlugin builds a parameter map, loads the plugin's entry class and passes it a
 * VendorReflectCallback that forwards the result to the caller's TokenCallback. A failure on a
 * non-FCM channel is retried once through tryFcm, and a failure on FCM ends in
 * TokenCallback.onError.
 */
package io.trtc.tuikit.atomicxcore.impl.push.channel

import android.content.Context
import android.os.Build
import android.util.Log
import io.trtc.tuikit.atomicxcore.impl.push.PushConfig

class ChannelManager(private val context: Context) {
    fun requestToken(config: PushConfig, callback: TokenCallback) {
        val brand = BrandDetector.getDeviceBrand()
        Log.i(
            TAG,
            "requestToken.enter manufacturer=${Build.MANUFACTURER} model=${Build.MODEL} " +
                "detected_brand=${brandName(brand)}"
        )

        // A value of zero or below means the channel is not configured; for example, XIAOMI with
        // xiaomiCertificateId = 0 goes to tryFcm, which ends in onError(-1, ...) if
        // fcmCertificateId is also 0.
        val certId = certificateIdFor(config, brand)
        Log.i(
            TAG,
            "requestToken.cert_id_for_${brandName(brand)}=$certId"
        )
        if (certId <= 0) {
            Log.w(
                TAG,
                "requestToken.no_cert_for_${brandName(brand)} fallback_fcm"
            )
            tryFcm(config, callback)
            return
        }

        callVendorPlugin(brand, config, callback)
    }

    /**
     * Sends a register call to the brand's plugin and routes each outcome to the callback or to
     * one FCM fallback; the token may arrive later through reflectCallback, so returning from this
     * method does not mean a token has been delivered.
     */
    private fun callVendorPlugin(brand: Int, config: PushConfig, callback: TokenCallback) {
        val brandLabel = brandName(brand)
        val entryClassName = entryClassNameFor(brand)
        if (entryClassName == null) {
            Log.w(TAG, "callVendorPlugin.unknown_brand=$brand fallback_fcm")
            tryFcm(config, callback)
            return
        }

        Log.i(TAG, "callVendorPlugin.dispatch brand=$brandLabel entry=$entryClassName")

        // Every plugin receives the Context; the when below adds channel-specific keys, and
        // HUAWEI, HONOR and VIVO get nothing more.
        val params = HashMap<String, Any?>()
        params[VendorReflect.KEY_CONTEXT] = context

        when (brand) {
            BrandId.FCM -> {
                params[VendorReflect.KEY_FCM_ENABLE_PRIVATE_RING] = false
                params[VendorReflect.KEY_FCM_CHANNEL_ID] = ""
                params[VendorReflect.KEY_FCM_CHANNEL_SOUND_NAME] = ""
                Log.i(TAG, "callVendorPlugin.fcm_params enableRing=false channelId='' soundName=''")
            }
            BrandId.MEIZU -> {
                params[VendorReflect.KEY_MEIZU_APPID] = config.meizuAppId
                params[VendorReflect.KEY_MEIZU_APPKEY] = config.meizuAppKey
                Log.i(
                    TAG,
                    "callVendorPlugin.meizu_params appId=${config.meizuAppId} " +
                        "appKey_len=${config.meizuAppKey.length}"
                )
            }
            BrandId.OPPO -> {
                params[VendorReflect.KEY_OPPO_APPKEY] = config.oppoAppKey
                params[VendorReflect.KEY_OPPO_APPSECRET] = config.oppoAppSecret
                Log.i(
                    TAG,
                    "callVendorPlugin.oppo_params appKey_len=${config.oppoAppKey.length} " +
                        "appSecret_len=${config.oppoAppSecret.length}"
                )
            }
            BrandId.XIAOMI -> {
                params[VendorReflect.KEY_XIAOMI_APPID] = config.xiaomiAppId
                params[VendorReflect.KEY_XIAOMI_APPKEY] = config.xiaomiAppKey
                Log.i(
                    TAG,
                    "callVendorPlugin.xiaomi_params appId=${config.xiaomiAppId} " +
                        "appKey_len=${config.xiaomiAppKey.length}"
                )
            }
            else -> {
                Log.i(TAG, "callVendorPlugin.no_extra_params brand=$brandLabel")
            }
        }

        // Invoked asynchronously by the vendor plugin; falls back to FCM on failure.
        val reflectCallback = VendorReflectCallback { code, msg ->
            val safeMsg = msg ?: ""
            Log.i(
                TAG,
                "onServiceCallback.fired brand=$brandLabel code=$code msg_len=${safeMsg.length}"
            )

            // A token counts as received only when code is 0 and the message, which carries the
            // token, is non-empty; code 0 with a null or empty message is handled as a failure.
            if (code == 0 && safeMsg.isNotEmpty()) {
                Log.i(TAG, "onServiceCallback.success brand=$brandLabel token_len=${safeMsg.length}")
                // The label comes from the brand that actually produced the token, so a token
                // obtained through the fallback is reported as "fcm" rather than as the device
                // brand.
                callback.onSuccess(safeMsg, manufacturerString(brand))
                return@VendorReflectCallback
            }

            Log.w(
                TAG,
                "onServiceCallback.failed brand=$brandLabel code=$code msg=$safeMsg"
            )
            // Falling back only from non-FCM brands limits the chain to one hop: a failure on FCM
            // itself ends in onError with the plugin's code and message.
            if (brand != BrandId.FCM) {
                Log.i(TAG, "onServiceCallback.fallback_fcm")
                tryFcm(config, callback)
            } else {
                Log.e(TAG, "onServiceCallback.fcm_also_failed final_error")
                callback.onError(code, safeMsg)
            }
        }

        try {
            Log.i(
                TAG,
                "callVendorPlugin.invoke_reflect brand=$brandLabel entry=$entryClassName " +
                    "paramKeys=${params.keys}"
            )
            // Vendor plugins are optional, so their entry point is resolved by reflection.
            val entryClass = Class.forName(entryClassName, false, ChannelManager::class.java.classLoader)
            // The lookup needs a public method named call that takes String, Map and Object; if
            // there is none, NoSuchMethodException is thrown and handled by the Throwable branch.
            val method = entryClass.getMethod(
                VendorReflect.CALL_METHOD_NAME,
                String::class.java,
                Map::class.java,
                Any::class.java
            )
            // The null receiver means call must be static; an exception thrown inside it arrives
            // wrapped in InvocationTargetException and is handled by the Throwable branch.
            val result = method.invoke(null, VendorReflect.METHOD_REGISTER, params, reflectCallback)
            Log.i(
                TAG,
                "callVendorPlugin.reflect_invoked result=$result waiting_async_callback"
            )

            // Anything other than Boolean true, including null or a non-Boolean return, counts as
            // a refusal and gets the same FCM-or-error handling as the asynchronous failure path.
            if (result != true) {
                Log.w(TAG, "callVendorPlugin.not_accepted brand=$brandLabel result=$result")
                if (brand != BrandId.FCM) {
                    tryFcm(config, callback)
                } else {
                    callback.onError(-1, "vendor reflect call not accepted")
                }
            }
        } catch (e: ClassNotFoundException) {
            // Raised when the brand's plugin library is absent from the classpath.
            Log.e(
                TAG,
                "callVendorPlugin.plugin_not_integrated brand=$brandLabel err=${e.message}"
            )
            if (brand != BrandId.FCM) {
                tryFcm(config, callback)
            } else {
                callback.onError(-1, "vendor plugin not integrated: ${e.message}")
            }
        } catch (e: Throwable) {
            // Catches any other failure from the lookup or the invocation, including Errors.
            Log.e(
                TAG,
                "callVendorPlugin.exception brand=$brandLabel err=${e.javaClass.simpleName}:${e.message}"
            )
            if (brand != BrandId.FCM) {
                tryFcm(config, callback)
            } else {
                callback.onError(-1, "vendor reflect failed: ${e.message}")
            }
        }
    }

    /**
     * Dispatches to the FCM plugin when fcmCertificateId is positive; otherwise it reports that no
     * channel is left.
     */
    internal fun tryFcm(config: PushConfig, callback: TokenCallback) {
        Log.i(TAG, "tryFcm.enter fcmCertificateId=${config.fcmCertificateId}")
        if (config.fcmCertificateId <= 0) {
            Log.e(TAG, "tryFcm.no_fcm_cert all_channels_exhausted")
            callback.onError(-1, "No valid certificateId for any channel (including FCM)")
            return
        }
        callVendorPlugin(BrandId.FCM, config, callback)
    }

    /**
     * Returns 0L for codes without a certificate field, which requestToken handles as unconfigured
     * and sends to FCM.
     */
    private fun certificateIdFor(config: PushConfig, brand: Int): Long {
        return when (brand) {
            BrandId.HUAWEI -> config.huaweiCertificateId
            BrandId.HONOR -> config.honorCertificateId
            BrandId.XIAOMI -> config.xiaomiCertificateId
            BrandId.OPPO -> config.oppoCertificateId
            BrandId.VIVO -> config.vivoCertificateId
            BrandId.MEIZU -> config.meizuCertificateId
            BrandId.FCM -> config.fcmCertificateId
            else -> 0L
        }
    }

    private fun entryClassNameFor(brand: Int): String? {
        return when (brand) {
            BrandId.HUAWEI -> VendorReflect.ENTRY_HUAWEI
            BrandId.XIAOMI -> VendorReflect.ENTRY_XIAOMI
            BrandId.OPPO -> VendorReflect.ENTRY_OPPO
            BrandId.VIVO -> VendorReflect.ENTRY_VIVO
            BrandId.MEIZU -> VendorReflect.ENTRY_MEIZU
            BrandId.HONOR -> VendorReflect.ENTRY_HONOR
            BrandId.FCM -> VendorReflect.ENTRY_FCM
            else -> null
        }
    }

    /**
     * Lowercase label passed to onSuccess with the token; every code other than the six vendor
     * brands, FCM included, maps to "fcm".
     */
    internal fun manufacturerString(brand: Int): String {
        return when (brand) {
            BrandId.HUAWEI -> "huawei"
            BrandId.HONOR -> "honor"
            BrandId.XIAOMI -> "xiaomi"
            BrandId.OPPO -> "oppo"
            BrandId.VIVO -> "vivo"
            BrandId.MEIZU -> "meizu"
            else -> "fcm"
        }
    }

    /**
     * Uppercase label used only in log messages; an unrecognised code shows its number, so 0
     * prints as UNKNOWN(0).
     */
    private fun brandName(brand: Int): String {
        return when (brand) {
            BrandId.HUAWEI -> "HUAWEI"
            BrandId.HONOR -> "HONOR"
            BrandId.XIAOMI -> "XIAOMI"
            BrandId.OPPO -> "OPPO"
            BrandId.VIVO -> "VIVO"
            BrandId.MEIZU -> "MEIZU"
            BrandId.FCM -> "FCM"
            else -> "UNKNOWN($brand)"
        }
    }

    companion object {
        private val TAG = "[ChannelManager]"
    }
}
