/*
 * Declares the call API as an abstract class whose only instance is the shared implementation
 * singleton. Callers start or join calls, accept, reject or hang up, invite more participants, and
 * page or delete recent calls. Results come back through optional completion handlers, and changes
 * show up in observerState and registered listeners.
 */
package io.trtc.tuikit.atomicxcore.api.call

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.ExperimentalAPICallback
import io.trtc.tuikit.atomicxcore.engine.SubscriptionToken
import io.trtc.tuikit.atomicxcore.impl.call.CallStoreImpl

abstract class CallStore {

    companion object {
        @JvmStatic
        val shared: CallStore = CallStoreImpl.shared
    }

    abstract val observerState: CallState

    abstract fun addListener(listener: CallListener)

    abstract fun removeListener(listener: CallListener)

    abstract fun calls(
        participantIds: List<String>,
        mediaType: CallMediaType,
        params: CallParams?,
        completion: CompletionHandler?
    )

    abstract fun join(callId: String, completion: CompletionHandler?)

    /**
     * accept, reject and hangup take no call ID, so they act on whatever call the implementation
     * currently holds.
     */
    abstract fun accept(completion: CompletionHandler?)

    abstract fun reject(completion: CompletionHandler?)

    abstract fun hangup(completion: CompletionHandler?)

    abstract fun invite(
        participantIds: List<String>,
        params: CallParams?,
        completion: CompletionHandler?
    )

    abstract fun queryRecentCalls(
        cursor: String,
        count: Int,
        completion: CompletionHandler?
    )

    abstract fun deleteRecentCalls(callIdList: List<String>, completion: CompletionHandler?)

    /**
     * The returned token is the only handle that unsubscribeExperimentalEvent accepts, so callers
     * must keep it to stop the callback.
     */
    abstract fun subscribeExperimentalEvent(
        event: String,
        callback: (String, String) -> Unit
    ): SubscriptionToken

    abstract fun unsubscribeExperimentalEvent(token: SubscriptionToken)

    abstract fun callExperimentalAPI(jsonStr: String)

    abstract fun callExperimentalAPI(jsonStr: String, completion: ExperimentalAPICallback?)
}
