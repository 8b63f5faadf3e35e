/*
 * Integer push-channel codes used for detection, certificate lookup and plugin dispatch.
 */
package io.trtc.tuikit.atomicxcore.impl.push.channel

object BrandId {
    const val UNKNOWN = 0
    const val HUAWEI = 1
    const val XIAOMI = 2
    const val OPPO = 3
    const val VIVO = 4
    const val MEIZU = 5
    const val HONOR = 6
    const val FCM = 7
}
