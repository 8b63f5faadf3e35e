package io.trtc.tuikit.atomicxcore.api.live

/**
 * Every field defaults to 0, so a zero may mean no data has arrived yet.
 */
data class PusherStatistics(
    /** 视频宽度 */
    val videoWidth: Int = 0,
    /** 视频高度 */
    val videoHeight: Int = 0,
    /** 视频帧率 */
    val videoFps: Int = 0,
    /** 视频码率 */
    val videoBitrate: Int = 0,
    /** 音频码率 */
    val audioBitrate: Int = 0,
    /** 延迟 */
    val rtt: Int = 0,
    /** 丢包率 */
    val packetLossRate: Int = 0,
)
