/*
 * Carries an error code and message as an exception, defaulting null inputs.
 */
package io.trtc.tuikit.atomicxcore.impl.common

class ChatException(val errorCode: Int, val errorMessage: String) : Exception(errorMessage) {
    constructor(errorCode: Int?, errorMessage: String?) : this(
        errorCode ?: 6017,
        errorMessage ?: ""
    )
}
