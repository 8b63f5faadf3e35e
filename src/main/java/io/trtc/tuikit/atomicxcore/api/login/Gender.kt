/*
 * User gender, each with the integer code that parse matches; UserProfile holds it nullable.
 */
package io.trtc.tuikit.atomicxcore.api.login

enum class Gender(val value: Int) {
    UNKNOWN(0),
    MALE(1),
    FEMALE(2);

    companion object {
        /** Unknown codes give UNKNOWN. */
        @JvmStatic
        fun parse(value: Int): Gender = entries.find { it.value == value } ?: UNKNOWN
    }
}
