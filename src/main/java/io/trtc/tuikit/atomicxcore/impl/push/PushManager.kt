/*
 * Sets up push handling. A one-time call listener forwards each incoming call to the engine, and a
 * device push token is fetched through ChannelManager and reported hex-encoded. If the user is not
 * logged in yet, the config waits in pendingConfig while a coroutine watches login status and
 * requests the token once the status becomes LOGINED. doForeground and doBackground pass app
 * lifecycle changes to the engine and only log failures. startPushService must run first so that
 * context is set before any token request.
 */
package io.trtc.tuikit.atomicxcore.impl.push

import android.content.Context
import android.os.Build
import android.util.Log
import io.trtc.tuikit.atomicxcore.api.call.CallListener
import io.trtc.tuikit.atomicxcore.api.call.CallMediaType
import io.trtc.tuikit.atomicxcore.api.call.CallStore
import io.trtc.tuikit.atomicxcore.api.login.LoginStatus
import io.trtc.tuikit.atomicxcore.api.login.LoginStore
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
import io.trtc.tuikit.atomicxcore.impl.push.channel.ChannelManager
import io.trtc.tuikit.atomicxcore.impl.push.channel.TokenCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class PushManager private constructor() {

    companion object {
        @JvmField
        val shared = PushManager()

        private const val API_REPORT_TOKEN = "PushModule.reportToken"
        private const val API_ON_INCOMING_PUSH = "PushModule.onIncomingPush"

        private const val TOKEN_TYPE_DEFAULT = 0
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Main makes the login
     * collector run on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    var context: Context? = null
    var pendingConfig: PushConfig? = null

    private var channelManager: ChannelManager? = null
    private var callListenerRegistered = false
    private var loginObserveJob: Job? = null

    fun startPushService(appContext: Context, config: PushConfig) {
        Log.i("[PushManager]", "startPushService config=$config")
        context = appContext.applicationContext

        // The flag makes sure only one listener is added, even when startPushService is called
        // more than once.
        if (!callListenerRegistered) {
            callListenerRegistered = true
            CallStore.shared.addListener(object : CallListener() {
                override fun onCallReceived(callId: String, mediaType: CallMediaType, userData: String) {
                    val manufacturer = Build.MANUFACTURER.orEmpty()
                    // An empty userData is replaced by a built JSON payload. For example, callId
                    // "abc" as a video call gives {"callId":"abc","mediaType":2}, and any other
                    // media type gives 1.
                    val payload = userData.ifEmpty {
                        val mediaInt = if (mediaType == CallMediaType.Video) 2 else 1
                        "{\"callId\":\"$callId\",\"mediaType\":$mediaInt}"
                    }
                    // The result is ignored, so a failed forward goes unnoticed.
                    EngineBridge.invokeWithResultHandler(
                        API_ON_INCOMING_PUSH,
                        mapOf("payload" to payload, "manufacturer" to manufacturer, "tokenType" to TOKEN_TYPE_DEFAULT),
                    ) { _, _, _ -> }
                }
            })
        }

        // Reads the status once at call time; later changes are handled only by the collector in
        // subscribeLoginStatus.
        val status = LoginStore.shared.loginState.loginStatus.value
        if (status == LoginStatus.LOGINED) {
            // context was assigned from appContext just above, so it is non-null here.
            requestToken(context!!, config)
        } else {
            // A later call made before login overwrites this, so only the latest config gets used.
            pendingConfig = config
            subscribeLoginStatus()
        }
    }

    fun doForeground() {
        EngineBridge.invokeWithResultHandler(
            "PushModule.doForeground",
            emptyMap(),
        ) { code, message, _ ->
            if (code != 0) {
                Log.e("[PushManager]", "doForeground.failed code=$code msg=$message")
            }
        }
    }

    fun doBackground(unreadCount: Int = 0) {
        EngineBridge.invokeWithResultHandler(
            "PushModule.doBackground",
            mapOf("unreadCount" to unreadCount),
        ) { code, message, _ ->
            if (code != 0) {
                Log.e("[PushManager]", "doBackground.failed code=$code msg=$message")
            }
        }
    }

    private fun requestToken(context: Context, config: PushConfig) {
        // Created once and reused afterwards, keeping the context passed on the first request.
        if (channelManager == null) {
            channelManager = ChannelManager(context)
        }
        channelManager?.requestToken(config, object : TokenCallback {
            override fun onSuccess(token: String, manufacturer: String) {
                Log.i("[PushManager]", "requestToken.success manufacturer=$manufacturer token_len=${token.length}")
                reportTokenToEngine(token, manufacturer)
            }

            override fun onError(code: Int, message: String) {
                Log.e("[PushManager]", "requestToken.failed code=$code msg=$message")
            }
        })
    }

    /**
     * Each byte becomes two lowercase hex digits, and the and 0xff mask keeps negative bytes to
     * two digits (for example, -1 gives "ff"). So the token "A1" becomes "4131", and hex_token_len
     * is twice the byte count.
     */
    private fun reportTokenToEngine(token: String, manufacturer: String) {
        // 将 token 的 UTF-8 字节转为十六进制字符串后上报引擎层
        val hexToken = token.toByteArray().joinToString("") { "%02x".format(it.toInt() and 0xff) }

        val args = mapOf("token" to hexToken, "manufacturer" to manufacturer, "tokenType" to TOKEN_TYPE_DEFAULT)
        Log.i("[PushManager]", "reportTokenToEngine api=$API_REPORT_TOKEN manufacturer=$manufacturer raw_token_len=${token.length} hex_token_len=${hexToken.length}")
        EngineBridge.invokeWithResultHandler(
            API_REPORT_TOKEN,
            args,
        ) { code, message, _ ->
            if (code != 0) {
                Log.e("[PushManager]", "reportTokenToEngine.failed code=$code msg=$message")
            }
        }
    }

    private fun subscribeLoginStatus() {
        // Skips launching a second collector while one is still active, which would otherwise
        // request the token twice.
        if (loginObserveJob?.isActive == true) return
        loginObserveJob = scope.launch {
            LoginStore.shared.loginState.loginStatus.collect { status ->
                if (status == LoginStatus.LOGINED) {
                    val ctx = context
                    val config = pendingConfig
                    if (ctx != null && config != null) {
                        // Cleared before requesting so that later LOGINED emissions from the
                        // still-running collector do nothing until a new config is parked.
                        pendingConfig = null
                        requestToken(ctx, config)
                    }
                }
            }
        }
    }
}
