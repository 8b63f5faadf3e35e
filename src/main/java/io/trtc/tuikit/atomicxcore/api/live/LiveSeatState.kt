package io.trtc.tuikit.atomicxcore.api.live

import kotlinx.coroutines.flow.StateFlow

/**
 * LiveSeatState 定义了直播间连麦位的可订阅状态。
 *
 * LiveSeatState defines the observable state of the live seat.
 */
data class LiveSeatState(
    
    /**
     * 当前麦位列表，包含所有麦位及其占用状态。
     *
     * The list of current seats, including all seats and their occupancy status.
     */
    val seatList: StateFlow<List<SeatInfo>>,
    
    /**
     * 当前的渲染画布配置。
     *
     * The current canvas configuration for rendering.
     */
    val canvas: StateFlow<LiveCanvas>,
    
    /**
     * 当前正在说话的用户列表。
     *
     * The list of users who are currently speaking.
     */
    val speakingUsers: StateFlow<Map<String, Int>>,
    
    /**
     * 当前的音视频统计数据。
     *
     * The current audio and video statistics.
     */
    val avStatistics: StateFlow<List<AVStatistics>>,
    
    /**
     * 当前的麦位管理模式。
     *
     * The current seat management mode.
     */
    val seatMode: StateFlow<SeatMode>
)
