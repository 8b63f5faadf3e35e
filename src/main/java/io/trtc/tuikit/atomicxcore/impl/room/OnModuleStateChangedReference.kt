/*
 * Callable reference to RoomParticipantStoreImpl.onModuleStateChanged that takes the receiving
 * store as its first argument and passes the two strings through unchanged, in order.
 */
package io.trtc.tuikit.atomicxcore.impl.room

import kotlin.Unit
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

internal object OnModuleStateChangedReference :
    FunctionReferenceImpl(3, RoomParticipantStoreImpl::class.java, "onModuleStateChanged", "onModuleStateChanged(Ljava/lang/String;Ljava/lang/String;)V", 0),
    Function3<RoomParticipantStoreImpl, String, String, Any?> {

    override fun invoke(p0: RoomParticipantStoreImpl, p1: String, p2: String) {
        p0.onModuleStateChanged(p1, p2)
    }
}
