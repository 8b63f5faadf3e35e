package com.tencent.qcloud.tuikit.tuicallkit

import android.content.Context
import com.tencent.qcloud.tuikit.tuicallkit.bridge.ChatCallEventSubscriber
import com.tencent.qcloud.tuikit.tuicallkit.call.CallKitConfig
import com.tencent.qcloud.tuikit.tuicallkit.call.CallLauncher
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitContext
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.call.CallMediaType
import io.trtc.tuikit.atomicxcore.api.call.CallParams
import io.trtc.tuikit.atomicxcore.api.call.CallStore

/**
 * Entry point of the call kit. The first createInstance sets the kit up (configuration, context
 * and activity tracking, call-state routing, the chat's call events), so incoming calls are
 * routed from then on; later calls return the same instance.
 */
class TUICallKit private constructor() {

    fun calls(
        userIds: List<String>,
        mediaType: CallMediaType,
        params: CallParams?,
        completion: CompletionHandler?,
    ) {
        CallStore.shared.calls(userIds, mediaType, params ?: CallParams(), completion)
    }

    fun join(callId: String, completion: CompletionHandler?) {
        CallStore.shared.join(callId, completion)
    }

    companion object {
        private var instance: TUICallKit? = null

        @JvmStatic
        @Synchronized
        fun createInstance(context: Context): TUICallKit {
            CallKitContext.init(context)
            instance?.let { return it }
            val appContext = context.applicationContext
            CallKitConfig.install(appContext)
            CallLauncher.init()
            ChatCallEventSubscriber.ensureSubscribed(appContext)
            return TUICallKit().also { instance = it }
        }
    }
}
