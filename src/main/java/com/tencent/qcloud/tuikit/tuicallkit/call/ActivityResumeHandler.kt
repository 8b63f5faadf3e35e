package com.tencent.qcloud.tuikit.tuicallkit.call

import android.app.Activity

import io.trtc.tuikit.atomicxcore.api.call.CallStore

import kotlinx.coroutines.launch

/**
 * Routes to the current state when an activity is reported while a call is still active.
 * 通话仍处于激活状态时，收到 Activity 回调即路由到当前状态。
 */
internal object ActivityResumeHandler : (Activity?) -> Unit {

    override fun invoke(activity: Activity?) {
        // A null activity or an empty call id means nothing to route, so no work is launched.
        if (activity != null &&
            CallStore.shared.observerState.activeCall.value.callId.isNotEmpty()
        ) {
            CallLauncher.scope.launch { CallLauncher.routeToCurrentState() }
        }
    }
}
