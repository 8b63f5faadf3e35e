/*
 * Holds the seat state for a human handoff and derives whether a seat can be called or is still
 * pending.
 */
package io.trtc.tuikit.chat.uikit.components.aiassistant

/** Seat availability for a human handoff. */
data class AIAssistantHandoffStatus(
    val callable: Boolean = false,
    val state: String = "",
    val seatImUserId: String = "",
) {
    val isSeatCallable: Boolean
        get() = callable && seatImUserId.isNotBlank()

    /**
     * Closed or empty states are never waiting, which is why INACTIVE, built from the defaults,
     * counts as inactive.
     */
    val isWaitingForSeat: Boolean
        get() = !isSeatCallable && state in setOf(STATE_QUEUED, STATE_OFFERED, STATE_ASSIGNED)

    companion object {
        const val STATE_QUEUED = "queued"
        const val STATE_OFFERED = "offered"
        const val STATE_ASSIGNED = "assigned"
        const val STATE_CLOSED = "closed"
        val INACTIVE = AIAssistantHandoffStatus()
    }
}
