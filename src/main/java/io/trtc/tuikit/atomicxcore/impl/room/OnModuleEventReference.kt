/*
 * Callable reference to RoomParticipantStoreImpl.onModuleEvent that takes the receiving store as
 * its first argument and forwards the two strings to it unchanged, in order.
 */
package io.trtc.tuikit.atomicxcore.impl.room

import kotlin.Unit
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

internal object OnModuleEventReference :
    FunctionReferenceImpl(3, RoomParticipantStoreImpl::class.java, "onModuleEvent", "onModuleEvent(Ljava/lang/String;Ljava/lang/String;)V", 0),
    Function3<RoomParticipantStoreImpl, String, String, Any?> {

    override fun invoke(p0: RoomParticipantStoreImpl, p1: String, p2: String) {
        p0.onModuleEvent(p1, p2)
    }
}
