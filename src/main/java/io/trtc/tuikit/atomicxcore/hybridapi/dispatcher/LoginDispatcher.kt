package io.trtc.tuikit.atomicxcore.hybridapi.dispatcher

import com.google.gson.Gson
import io.trtc.tuikit.atomicxcore.api.login.LoginStore
import io.trtc.tuikit.atomicxcore.hybridapi.bridge.HybridListenerKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Hands LoginStore's login state to the host: a key's event names the state it listens to,
 * "loginStatus" or "loginUserInfo", and each value goes out as (event, value as JSON).
 */
class LoginDispatcher(private val eventEmitter: (String, String) -> Unit) : Dispatcher {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val gson = Gson()
    private val jobs = mutableMapOf<HybridListenerKey, Job>()

    override fun addListener(key: HybridListenerKey) {
        val state = LoginStore.shared.loginState
        val flow: StateFlow<Any?> = when (key.event) {
            "loginStatus" -> state.loginStatus
            "loginUserInfo" -> state.loginUserInfo
            else -> return
        }
        removeListener(key)
        jobs[key] = scope.launch { flow.collect { eventEmitter(key.event, gson.toJson(it)) } }
    }

    override fun removeListener(key: HybridListenerKey) {
        jobs.remove(key)?.cancel()
    }

    override fun hasListeners(): Boolean = jobs.isNotEmpty()
}
