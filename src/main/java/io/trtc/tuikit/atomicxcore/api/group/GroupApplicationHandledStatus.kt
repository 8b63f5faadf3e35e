/*
 * Who handled a group application, if anyone; parse maps unknown codes to UNHANDLED.
 */
package io.trtc.tuikit.atomicxcore.api.group

enum class GroupApplicationHandledStatus(val value: Int) {
    UNHANDLED(0),
    BY_OTHER(1),
    BY_MYSELF(2);

    companion object {
        @JvmStatic
        fun parse(value: Int): GroupApplicationHandledStatus = entries.find { it.value == value } ?: UNHANDLED
    }
}
