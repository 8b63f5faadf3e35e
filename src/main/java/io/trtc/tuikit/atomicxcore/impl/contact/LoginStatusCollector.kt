/*
 * Ties the store's friendship listener to login status, registering it on login and, when leaving
 * the logged-in state, clearing store state before unregistering; the last seen status lives in a
 * shared Ref.
 */
package io.trtc.tuikit.atomicxcore.impl.contact

import io.trtc.tuikit.atomicxcore.api.login.LoginStatus

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class LoginStatusCollector(
    private val lastStatus: Ref.ObjectRef<LoginStatus>,
    private val store: ContactStoreImpl
) : FlowCollector<LoginStatus> {

    override suspend fun emit(value: LoginStatus) {
        val previous = lastStatus.element
        // Repeated emissions of the same status are ignored, so each transition acts only once.
        if (value == previous) {
            return
        }
        lastStatus.element = value
        if (value == LoginStatus.LOGINED) {
            store.registerFriendshipListenerIfNeeded()
        } else if (previous == LoginStatus.LOGINED) {
            // Runs only when moving away from LOGINED, not between other states.
            store.resetAfterLogout()
            store.unregisterFriendshipListenerIfNeeded()
        }
    }
}
