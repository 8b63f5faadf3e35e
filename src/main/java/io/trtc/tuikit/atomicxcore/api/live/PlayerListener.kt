/*
 * Callback base for player events: every method has an empty default body, so a subclass overrides
 * only the events it handles. The nested enums turn raw integers into reasons.
 */
package io.trtc.tuikit.atomicxcore.api.live

abstract class PlayerListener {
    open fun kickedOut(reason: KickedOutReason, message: String) {}
    open fun playerError(code: PlayerCode, message: String) {}
    open fun liveEnded(reason: EndedReason) {}
    open fun seiReceived(data: ByteArray) {}

    enum class KickedOutReason(val value: Int) {
        BY_ADMIN(0),
        BY_LOGGED_ON_OTHER_DEVICE(1),
        BY_SERVER(2),
        FOR_NETWORK_DISCONNECTED(3),
        FOR_LIVE_CHANNEL_EXPIRED(4);

        companion object {
            /**
             * Built once per enum, so parse is a map lookup; an unknown value such as 7 yields
             * BY_ADMIN.
             */
            private val valueMap = values().associateBy { it.value }
            @JvmStatic
            fun parse(value: Int): KickedOutReason = valueMap[value] ?: BY_ADMIN
        }
    }

    enum class EndedReason(val value: Int) {
        ENDED_BY_HOST(0),
        ENDED_BY_SERVER(1);

        companion object {
            /**
             * Same lookup scheme; any value other than 1 gives ENDED_BY_HOST.
             */
            private val valueMap = values().associateBy { it.value }
            @JvmStatic
            fun parse(value: Int): EndedReason = valueMap[value] ?: ENDED_BY_HOST
        }
    }
}
