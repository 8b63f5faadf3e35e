package com.tencent.qcloud.tuikit.tuicallkit.common

import io.trtc.tuikit.atomicxcore.impl.common.Log

/** The kit's loggers are the engine's call-module loggers. */
object CallKitLogger {
    fun getLogger(tag: String): Log = Log.getCallLog(tag)
}
