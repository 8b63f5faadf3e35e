/*
 * Keeps the last seen status in a shared Ref and compares each new emission with it, so only real
 * transitions reach GroupStoreImpl.
 */
package io.trtc.tuikit.atomicxcore.impl.group

import io.trtc.tuikit.atomicxcore.api.login.LoginStatus
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Watch login status changes, auto-activate listener on LOGINED, deactivate on logout
 */
internal class LoginStatusCollector(
    private val lastStatus: Ref.ObjectRef<LoginStatus?>,
    private val store: GroupStoreImpl
) : FlowCollector<LoginStatus> {
    override suspend fun emit(value: LoginStatus) {
        val previous = lastStatus.element
        // A repeated status does nothing, so registering or resetting never runs twice in a row
        // for the same status.
        if (value == previous) return
        lastStatus.element = value
        if (value == LoginStatus.LOGINED) {
            store.registerGroupListenerIfNeeded()
        } else if (previous == LoginStatus.LOGINED) {
            // When the status leaves LOGINED, state is reset before the listener is unregistered.
            // A change from null to another non-LOGINED status does nothing.
            store.resetAfterLogout()
            store.unregisterGroupListenerIfNeeded()
        }
    }
}
