/*
 * Enumerates list change kinds by integer code.
 */
package io.trtc.tuikit.atomicxcore.impl.common

enum class ListModifyType(val value: Int) {
    NONE(0),
    FULL(1),
    ADD(2),
    REMOVE(3),
    REPLACE(4);

    companion object {
        fun fromValue(v: Int?): ListModifyType {
            // A null or unlisted code, such as 7, falls back to FULL.
            return entries.firstOrNull { it.value == v } ?: FULL
        }
    }
}
