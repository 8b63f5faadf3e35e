/*
 * Relays each overridden IM SDK connection, account and user event to a listener that is reachable
 * only through a weak reference, so registering this wrapper with the SDK does not keep that
 * listener alive. Every override passes a lambda to one shared helper. That helper looks up the
 * listener when the event arrives, and if the listener has been collected it drops the event and
 * removes the wrapper from the SDK manager.
 */
package io.trtc.tuikit.atomicxcore.impl.common

import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMReceiveMessageOptInfo
import com.tencent.imsdk.v2.V2TIMSDKListener
import com.tencent.imsdk.v2.V2TIMUserFullInfo
import com.tencent.imsdk.v2.V2TIMUserStatus
import java.lang.ref.WeakReference

internal class WeakSDKListenerWrapper(target: V2TIMSDKListener) : V2TIMSDKListener() {

    /**
     * The only link to the listener. Whoever creates the wrapper must keep its own strong
     * reference, or events stop once the listener is collected.
     */
    private val targetRef: WeakReference<V2TIMSDKListener> = WeakReference(target)

    override fun onAllReceiveMessageOptChanged(receiveMessageOptInfo: V2TIMReceiveMessageOptInfo?) {
        handleEvent { it.onAllReceiveMessageOptChanged(receiveMessageOptInfo) }
    }

    override fun onConnectFailed(code: Int, error: String?) {
        handleEvent { it.onConnectFailed(code, error) }
    }

    override fun onConnectSuccess() {
        handleEvent { it.onConnectSuccess() }
    }

    override fun onConnecting() {
        handleEvent { it.onConnecting() }
    }

    override fun onExperimentalNotify(key: String?, param: Any?) {
        handleEvent { it.onExperimentalNotify(key, param) }
    }

    override fun onKickedOffline() {
        handleEvent { it.onKickedOffline() }
    }

    override fun onSelfInfoUpdated(info: V2TIMUserFullInfo?) {
        handleEvent { it.onSelfInfoUpdated(info) }
    }

    override fun onUserInfoChanged(userInfoList: List<V2TIMUserFullInfo?>?) {
        handleEvent { it.onUserInfoChanged(userInfoList) }
    }

    override fun onUserSigExpired() {
        handleEvent { it.onUserSigExpired() }
    }

    override fun onUserStatusChanged(userStatusList: List<V2TIMUserStatus?>?) {
        handleEvent { it.onUserStatusChanged(userStatusList) }
    }

    // Forwards to the target, or unregisters this wrapper once the target has been collected.
    private fun handleEvent(block: (V2TIMSDKListener) -> Unit) {
        // Read once into a local so the listener cannot be collected between the null check and
        // the call.
        val target = targetRef.get()
        if (target == null) {
            V2TIMManager.getInstance().removeIMSDKListener(this)
            return
        }
        block(target)
    }
}
