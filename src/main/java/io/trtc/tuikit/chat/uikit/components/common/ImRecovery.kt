/*
 * Re-runs a caller's retry action when the IM SDK reconnects or finishes a server sync, but only
 * while the owner is resumed and a login check passes. Each time the owner reaches RESUMED, both
 * listeners are registered, one retry is tried at once, and the block suspends until the owner
 * leaves RESUMED, when the finally block unregisters them.
 */
package io.trtc.tuikit.chat.uikit.components.common

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.tencent.imsdk.v2.V2TIMConversationListener
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMSDKListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

/**
 * True only when the manager's loginStatus equals 1 and loginUser is neither null nor empty.
 */
internal fun hasActiveImLogin(): Boolean {
    val manager = V2TIMManager.getInstance()
    return manager.loginStatus == 1 && !manager.loginUser.isNullOrEmpty()
}

internal fun CoroutineScope.observeImRecovery(
    owner: LifecycleOwner?,
    retry: () -> Unit,
) {
    owner ?: return
    val retryIfLoggedIn: () -> Unit = {
        if (hasActiveImLogin()) {
            retry()
        }
    }
    launch {
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            val manager = V2TIMManager.getInstance()
            val conversationManager = V2TIMManager.getConversationManager()
            val sdkListener = object : V2TIMSDKListener() {
                override fun onConnectSuccess() {
                    // This launch runs in the repeatOnLifecycle block's scope, so a retry queued
                    // here is cancelled once the owner leaves RESUMED.
                    launch { retryIfLoggedIn() }
                }
            }
            val conversationListener = object : V2TIMConversationListener() {
                override fun onSyncServerFinish() {
                    launch { retryIfLoggedIn() }
                }
            }
            manager.addIMSDKListener(sdkListener)
            conversationManager.addConversationListener(conversationListener)
            try {
                retryIfLoggedIn()
                awaitCancellation()
            } finally {
                conversationManager.removeConversationListener(conversationListener)
                manager.removeIMSDKListener(sdkListener)
            }
        }
    }
}
