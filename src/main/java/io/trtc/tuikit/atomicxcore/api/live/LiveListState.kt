package io.trtc.tuikit.atomicxcore.api.live

import kotlinx.coroutines.flow.StateFlow

/**
 * LiveListState 定义了直播列表的可订阅状态。
 *
 * LiveListState defines the observable state for the list of live streams.
 */
data class LiveListState(
    /**
     * 当前直播列表。
     *
     * The current list of live streams.
     */
    val liveList: StateFlow<List<LiveInfo>>,
    
    /**
     * 当前分页游标，可用于继续拉取下一页直播列表。
     *
     * The current pagination cursor, used for fetching the next page of live streams.
     */
    val liveListCursor: StateFlow<String>,
    
    /**
     * 当前直播的基本信息，包括直播 ID、标题等。
     *
     * The basic information of the current live stream, including live ID, title, etc.
     */
    val currentLive: StateFlow<LiveInfo>
)
