/*
 * Shows an incoming-call notification under the caller's nickname once user details arrive. Those
 * details can arrive after the call has changed. So the callback runs on CallLauncher.scope and
 * first checks that this invitation is still the notified call and the active call, that the local
 * user is still waiting, and that the app is in the background.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call

import android.content.Context
import android.graphics.Bitmap

import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitContext

import io.trtc.tuikit.atomicxcore.api.call.CallInfo
import io.trtc.tuikit.atomicxcore.api.call.CallParticipantStatus
import io.trtc.tuikit.atomicxcore.api.call.CallState

import kotlinx.coroutines.launch

/**
 * Posts an incoming call notification with the received nickname if the invitation is still waiting and the app is in the background.
 * 若邀请仍在等待且应用处于后台，则使用收到的昵称发送来电通知。
 */
internal class PostIncomingNotificationCallback(
    private val call: CallInfo,
    private val state: CallState,
    private val context: Context,
    private val content: String,
) : (String, String?, String?, Bitmap?) -> Unit {

    override fun invoke(userId: String, nickname: String?, avatarUrl: String?, avatar: Bitmap?) {
        CallLauncher.scope.launch {
            // Stops if the tracked notification call id was cleared or now belongs to another
            // invitation.
            if (CallLauncher.incomingNotificationCallId != call.callId) {
                return@launch
            }
            if (state.activeCall.value.callId != call.callId) {
                return@launch
            }
            if (state.selfInfo.value.status != CallParticipantStatus.Waiting) {
                return@launch
            }
            if (CallKitContext.isForeground) {
                return@launch
            }
            // Posts only a non-blank nickname that differs from inviterId: nickname "alice" for
            // inviterId "u1" posts, but "u1" does not.
            if (!nickname.isNullOrBlank() && nickname != call.inviterId) {
                CallLauncher.notifyIncoming(context, call.callId, nickname, content, false)
            }
        }
    }
}
