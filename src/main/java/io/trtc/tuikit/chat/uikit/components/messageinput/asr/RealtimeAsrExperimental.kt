/*
 * Wraps the IM SDK's experimental realtime transcription calls and the parsing of the results it
 * pushes back. A caller starts a session with a language and gets back a session ID. It then feeds
 * audio chunks tagged with that ID and finally stops the session. Results arrive through a
 * V2TIMSDKListener registered with addListener, and parseNotify turns each key/param pair into a
 * Response. The object keeps no state of its own; every call goes straight to the V2TIMManager
 * singleton.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.asr

import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMSDKListener
import com.tencent.imsdk.v2.V2TIMValueCallback

/**
 * 音频实时转文字能力的 IM SDK 侧封装，通过 callExperimentalAPI 调用，
 * 方便业务层直接使用：
 *
 * - 召唤转写：[start]
 * - 喂入音频分片：[feed]
 * - 结束转写：[stop]
 */
object RealtimeAsrExperimental {

    private const val API_START = "startRealtimeTranscriber"
    private const val API_FEED = "feedRealtimeAudioData"
    private const val API_STOP = "stopRealtimeTranscriber"

    /**
     * parseNotify compares incoming keys against this value and returns null for any other key.
     */
    const val NOTIFY_KEY = "onRecvRealtimeTranscriberResponse"

    /**
     * parseNotify fills these fields with defaults: missing text becomes "", a missing or
     * non-numeric chunkIndex becomes 0, and isFinished is true only for a Boolean true.
     */
    data class Response(
        val sessionID: String?,
        val chunkIndex: Int,
        val text: String,
        val isFinished: Boolean
    )

    /**
     * Results are only delivered while a listener is registered; pass the same instance to
     * removeListener to stop receiving them.
     */
    fun addListener(listener: V2TIMSDKListener) {
        V2TIMManager.getInstance().addIMSDKListener(listener)
    }

    fun removeListener(listener: V2TIMSDKListener) {
        V2TIMManager.getInstance().removeIMSDKListener(listener)
    }

    fun start(
        language: String,
        onSuccess: (sessionID: String) -> Unit,
        onError: (code: Int, desc: String) -> Unit
    ) {
        val params = hashMapOf<String, Any>("language" to language)
        V2TIMManager.getInstance().callExperimentalAPI(API_START, params, object : V2TIMValueCallback<Any> {
            override fun onSuccess(data: Any?) {
                // A null or non-String result reaches onSuccess as an empty string, so the session
                // ID can be empty even on success.
                onSuccess(data as? String ?: "")
            }

            override fun onError(code: Int, desc: String?) {
                onError(code, desc ?: "")
            }
        })
    }

    /**
     * With this overload a successful feed produces no callback at all; only failures reach the
     * caller.
     */
    fun feed(sessionID: String, dataList: List<ByteArray>, onError: (code: Int, desc: String) -> Unit) {
        val params = hashMapOf<String, Any>(
            "sessionID" to sessionID,
            "dataList" to dataList
        )
        V2TIMManager.getInstance().callExperimentalAPI(API_FEED, params, object : V2TIMValueCallback<Any> {
            override fun onSuccess(data: Any?) {
            }

            override fun onError(code: Int, desc: String?) {
                onError(code, desc ?: "")
            }
        })
    }

    /**
     * 带成功回调的 feed 变体：调用成功（callback success）后再触发 onSuccess。
     */
    fun feed(
        sessionID: String,
        dataList: List<ByteArray>,
        onSuccess: () -> Unit,
        onError: (code: Int, desc: String) -> Unit
    ) {
        val params = hashMapOf<String, Any>(
            "sessionID" to sessionID,
            "dataList" to dataList
        )
        V2TIMManager.getInstance().callExperimentalAPI(API_FEED, params, object : V2TIMValueCallback<Any> {
            override fun onSuccess(data: Any?) {
                onSuccess()
            }

            override fun onError(code: Int, desc: String?) {
                onError(code, desc ?: "")
            }
        })
    }

    fun stop(
        sessionID: String,
        onSuccess: (() -> Unit)? = null,
        onError: ((code: Int, desc: String) -> Unit)? = null
    ) {
        val params = hashMapOf<String, Any>("sessionID" to sessionID)
        // When neither callback is supplied, the SDK receives a null callback instead of an empty
        // object.
        val callback: V2TIMValueCallback<Any>? = if (onSuccess == null && onError == null) null else object : V2TIMValueCallback<Any> {
            override fun onSuccess(data: Any?) {
                onSuccess?.invoke()
            }

            override fun onError(code: Int, desc: String?) {
                onError?.invoke(code, desc ?: "")
            }
        }
        V2TIMManager.getInstance().callExperimentalAPI(API_STOP, params, callback)
    }

    /**
     * 把 notify 推回来的参数（Map）解析成 [Response]。key 或类型不匹配时返回 null。
     */
    fun parseNotify(key: String, param: Any?): Response? {
        if (key != NOTIFY_KEY) return null
        // A param that is not a Map yields null rather than a Response with defaults.
        val map = param as? Map<*, *> ?: return null
        val chunkIndexValue = map["chunkIndex"]
        // For example, {"chunkIndex": 3L, "isFinished": "true"} gives chunkIndex 3 and isFinished
        // false, because the string "true" is not equal to the Boolean true.
        return Response(
            sessionID = map["sessionID"] as? String,
            chunkIndex = (chunkIndexValue as? Number)?.toInt() ?: 0,
            text = map["text"] as? String ?: "",
            isFinished = map["isFinished"] == true
        )
    }
}
