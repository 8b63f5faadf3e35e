/*
 * Outcome of a handled group application; parse turns any unknown code into REFUSED.
 */
package io.trtc.tuikit.atomicxcore.api.group

enum class GroupApplicationHandledResult(val value: Int) {
    REFUSED(0),
    AGREED(1);

    companion object {
        @JvmStatic
        fun parse(value: Int): GroupApplicationHandledResult = entries.find { it.value == value } ?: REFUSED
    }
}
