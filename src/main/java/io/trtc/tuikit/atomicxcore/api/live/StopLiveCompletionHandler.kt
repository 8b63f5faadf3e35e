package io.trtc.tuikit.atomicxcore.api.live

/**
 * Stop Live Stream Completion Handler
 */
interface StopLiveCompletionHandler {
    /**
     * Failure callback
     * @param code Error code
     * @param desc Error description
     */
    fun onFailure(code: Int, desc: String)

    /**
     * Success callback
     * @param statisticsData Live stream statistics data
     */
    fun onSuccess(statisticsData: LiveStatisticsData)
}
