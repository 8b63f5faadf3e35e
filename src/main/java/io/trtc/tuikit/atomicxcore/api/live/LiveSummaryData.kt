package io.trtc.tuikit.atomicxcore.api.live

/**
 * Live stream summary data model
 *
 * Contains statistical data about a live stream session, including duration, viewership,
 * gifts, likes, and messages.
 */
data class LiveSummaryData(
    /**
     * Total duration of the live stream
     */
    var totalDuration: Long = 0L,
    
    /**
     * Total number of viewers during the live stream
     */
    var totalViewers: Int = 0,
    
    /**
     * Total number of gifts sent during the live stream
     */
    var totalGiftsSent: Int = 0,
    
    /**
     * Total number of unique gift senders
     */
    var totalGiftUniqueSenders: Int = 0,
    
    /**
     * Total coins received from gifts
     */
    var totalGiftCoins: Int = 0,
    
    /**
     * Total number of likes received
     */
    var totalLikesReceived: Int = 0,
    
    /**
     * Total number of messages sent during the live stream
     */
    var totalMessageSent: Int = 0
)
