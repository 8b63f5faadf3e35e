/*
 * Kind of group application and who must approve it; parse maps unknown codes to
 * JOIN_APPROVED_BY_ADMIN.
 */
package io.trtc.tuikit.atomicxcore.api.group

enum class GroupApplicationType(val value: Int) {
    JOIN_APPROVED_BY_ADMIN(0),
    INVITE_APPROVED_BY_INVITEE(1),
    INVITE_APPROVED_BY_ADMIN(2);

    companion object {
        @JvmStatic
        fun parse(value: Int): GroupApplicationType = entries.find { it.value == value } ?: JOIN_APPROVED_BY_ADMIN
    }
}
