/*
 * Turns two event-bus events into call actions. ensureSubscribed registers one observer for both
 * events a single time. A start-call event's data map is parsed into participant ids, media type,
 * group id and timeout, while a join event yields a call id. Each is then forwarded to a call
 * instance created from the stored application context, and malformed data is dropped silently.
 */
package com.tencent.qcloud.tuikit.tuicallkit.bridge

import android.content.Context
import com.tencent.qcloud.tuikit.tuicallkit.TUICallKit
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitLogger
import io.trtc.tuikit.atomicx.common.util.NotifyParams
import io.trtc.tuikit.atomicx.common.util.TUIEventBus
import io.trtc.tuikit.atomicx.common.util.TUIObserver
import io.trtc.tuikit.atomicxcore.api.call.CallMediaType
import io.trtc.tuikit.atomicxcore.api.call.CallParams

internal object ChatCallEventSubscriber {

    private const val EVENT_START_CALL = "call.startCall"
    private const val EVENT_START_JOIN = "call.startJoin"

    private const val KEY_PARTICIPANT_IDS = "participantIds"
    private const val KEY_MEDIA_TYPE = "mediaType"
    private const val KEY_CALL_ID = "callId"
    private const val KEY_CHAT_GROUP_ID = "chatGroupId"
    private const val KEY_TIMEOUT = "timeout"

    private val logger = CallKitLogger.getLogger("ChatCallEventSubscriber")

    /**
     * Volatile plus the second check inside synchronized ensures concurrent callers subscribe only
     * once.
     */
    @Volatile
    private var initialized = false
    private lateinit var applicationContext: Context

    fun ensureSubscribed(context: Context) {
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            // The application context is kept, not the caller's, and it is assigned before
            // subscribing so handlers always find it set.
            applicationContext = context.applicationContext
            TUIEventBus.shared.subscribe(EVENT_START_CALL, null, eventBusObserver)
            TUIEventBus.shared.subscribe(EVENT_START_JOIN, null, eventBusObserver)
            initialized = true
        }
    }

    private val eventBusObserver = object : TUIObserver {
        override fun onNotify(event: String, key: String?, params: NotifyParams?) {
            // Events without a data map are dropped, and unknown event names are ignored.
            if (params?.data == null) return
            when (event) {
                EVENT_START_CALL -> handleStartCall(params)
                EVENT_START_JOIN -> handleStartJoin(params)
            }
        }
    }

    private fun handleStartCall(params: NotifyParams) {
        val data = params.data
        // Non-String entries are discarded; a missing, non-list or empty result starts no call.
        val userIdList = (data?.get(KEY_PARTICIPANT_IDS) as? List<*>)
            ?.filterIsInstance<String>()
        if (userIdList.isNullOrEmpty()) {
            return
        }
        // Only the exact string "video" selects video; any other or missing value falls back to
        // audio.
        val callMediaType = if (params.data?.get(KEY_MEDIA_TYPE) == "video") {
            CallMediaType.Video
        } else {
            CallMediaType.Audio
        }
        val callParams = CallParams().apply {
            chatGroupId = params.data?.get(KEY_CHAT_GROUP_ID) as? String ?: ""
            // Only an Int is accepted, so a value stored as Long or Double falls back to 30.
            timeout = params.data?.get(KEY_TIMEOUT) as? Int ?: 30
        }
        logger.info("handleStartCall, userIdList: $userIdList" +
                ", mediaType: $callMediaType" +
                ", chatGroupId: ${callParams.chatGroupId}")
        TUICallKit.createInstance(applicationContext).calls(userIdList, callMediaType, callParams, null)
    }

    private fun handleStartJoin(params: NotifyParams) {
        val data = params.data
        // A missing, non-String or empty call id ends handling without joining.
        val callId = data?.get(KEY_CALL_ID) as? String ?: return
        if (callId.isEmpty()) {
            return
        }
        logger.info("handleStartJoin, callId: $callId")
        TUICallKit.createInstance(applicationContext).join(callId, null)
    }
}
