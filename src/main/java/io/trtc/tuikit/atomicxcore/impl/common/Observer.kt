/*
 * Callback that NotificationCenter calls with the posted name and data; it can be written as a
 * lambda.
 */
package io.trtc.tuikit.atomicxcore.impl.common

fun interface Observer {
    fun onNotification(name: String, data: Any)
}
