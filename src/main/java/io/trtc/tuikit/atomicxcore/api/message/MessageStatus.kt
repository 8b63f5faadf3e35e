/*
 * Lifecycle states of a message, from creation and sending through deletion and revocation.
 */
package io.trtc.tuikit.atomicxcore.api.message

enum class MessageStatus {
    INIT,
    SENDING,
    SEND_SUCCESS,
    SEND_FAIL,
    DELETED,
    LOCAL_IMPORTED,
    REVOKED,
    VIOLATION
}
