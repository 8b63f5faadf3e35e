package io.trtc.tuikit.atomicxcore.api.live

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.ExperimentalAPICallback
import io.trtc.tuikit.atomicxcore.api.ai.AITranscriberStore
import io.trtc.tuikit.atomicxcore.api.barrage.BarrageStore
import io.trtc.tuikit.atomicxcore.api.device.AudioEffectStore
import io.trtc.tuikit.atomicxcore.api.device.BaseBeautyStore
import io.trtc.tuikit.atomicxcore.api.device.DeviceStore
import io.trtc.tuikit.atomicxcore.api.device.MusicStore
import io.trtc.tuikit.atomicxcore.api.gift.GiftStore
import io.trtc.tuikit.atomicxcore.api.room.RoomParticipantStore
import io.trtc.tuikit.atomicxcore.api.room.RoomStore
import io.trtc.tuikit.atomicxcore.engine.SubscriptionToken
import io.trtc.tuikit.atomicxcore.impl.ai.AITranscriberStoreImpl
import io.trtc.tuikit.atomicxcore.impl.barrage.BarrageStoreImpl
import io.trtc.tuikit.atomicxcore.impl.common.StoreFactory
import io.trtc.tuikit.atomicxcore.impl.device.AudioEffectStoreImpl
import io.trtc.tuikit.atomicxcore.impl.device.BaseBeautyStoreImpl
import io.trtc.tuikit.atomicxcore.impl.device.DeviceStoreImpl
import io.trtc.tuikit.atomicxcore.impl.device.MusicStoreImpl
import io.trtc.tuikit.atomicxcore.impl.gift.GiftStoreImpl
import io.trtc.tuikit.atomicxcore.impl.live.BattleStoreImpl
import io.trtc.tuikit.atomicxcore.impl.live.CoGuestStoreImpl
import io.trtc.tuikit.atomicxcore.impl.live.CoHostStoreImpl
import io.trtc.tuikit.atomicxcore.impl.live.LikeStoreImpl
import io.trtc.tuikit.atomicxcore.impl.live.LiveAudienceStoreImpl
import io.trtc.tuikit.atomicxcore.impl.live.LiveListStoreImpl
import io.trtc.tuikit.atomicxcore.impl.live.LiveSeatStoreImpl
import io.trtc.tuikit.atomicxcore.impl.live.LiveSummaryStoreImpl
import io.trtc.tuikit.atomicxcore.impl.room.RoomParticipantStoreImpl
import io.trtc.tuikit.atomicxcore.impl.room.RoomStoreImpl

/**
 * LiveListStore 是直播列表状态管理的核心入口。
 *
 * LiveListStore is the core entry point for managing live stream list state.
 */
abstract class LiveListStore {

    /**
     * shared() declares Exception so Java callers must handle the throw for a store name outside
     * the supported list.
     */
    companion object {
        /**
         * 获取 LiveListStore 单例。
         *
         * Get the singleton instance of LiveListStore.
         */
        @JvmStatic
        @Throws(Exception::class)
        fun shared(): LiveListStore {
            // The factory is only read in the cached path below; the fixed singletons above return
            // before it is used.
            val factory = StoreFactory.shared
            // Global stores are held as singletons by their implementations.
            if (LiveListStore::class.java.name == AudioEffectStore::class.java.name) {
                // The as-cast throws ClassCastException if the returned instance is not a
                // LiveListStore.
                return AudioEffectStoreImpl.shared as LiveListStore
            }
            if (LiveListStore::class.java.name == BaseBeautyStore::class.java.name) {
                return BaseBeautyStoreImpl.shared as LiveListStore
            }
            if (LiveListStore::class.java.name == DeviceStore::class.java.name) {
                return DeviceStoreImpl.shared as LiveListStore
            }
            if (LiveListStore::class.java.name == RoomStore::class.java.name) {
                return RoomStoreImpl.shared as LiveListStore
            }
            // Both sides name the same class, so this check always holds and each call returns
            // LiveListStoreImpl.shared.
            if (LiveListStore::class.java.name == LiveListStore::class.java.name) {
                return LiveListStoreImpl.shared
            }
            // Other stores are cached in the factory under the empty key, created on first use.
            synchronized(factory.storeMap) {
                // All stores built here share one inner map under the empty key, created on the
                // first call and keyed by class name.
                val map = factory.storeMap.getOrPut("") { HashMap() }
                val name = LiveListStore::class.java.name
                // as? gives null both when no entry exists and when the entry has another type;
                // either way a new instance is built and replaces it.
                val store = map[name] as? LiveListStore
                if (store == null) {
                    // Each instance is built while the lock is held, so concurrent first calls for
                    // the same name get one shared instance.
                    val created: Any = when (name) {
                        BarrageStore::class.java.name -> BarrageStoreImpl("")
                        BattleStore::class.java.name -> BattleStoreImpl("")
                        CoGuestStore::class.java.name -> CoGuestStoreImpl("")
                        CoHostStore::class.java.name -> CoHostStoreImpl("")
                        GiftStore::class.java.name -> GiftStoreImpl("")
                        LikeStore::class.java.name -> LikeStoreImpl("")
                        LiveAudienceStore::class.java.name -> LiveAudienceStoreImpl("")
                        LiveSeatStore::class.java.name -> LiveSeatStoreImpl("")
                        LiveSummaryStore::class.java.name -> LiveSummaryStoreImpl("")
                        AITranscriberStore::class.java.name -> AITranscriberStoreImpl("")
                        MusicStore::class.java.name -> MusicStoreImpl("")
                        RoomParticipantStore::class.java.name -> RoomParticipantStoreImpl("")
                        else -> throw Exception("Type $name is not supported")
                    }
                    // The entry is stored before returning so later calls reuse this instance;
                    // when the else branch throws, nothing is stored and the next call tries
                    // again.
                    map[name] = created
                    return created as LiveListStore
                }
                // A cached hit returns the same instance on every call until the map entry is
                // removed.
                return store
            }
        }
    }

    /**
     * 直播列表状态数据（StateFlow）。
     *
     * LiveListState 承载直播列表和当前直播相关的响应式数据，可用于驱动 UI 更新。
     *
     * Observable state for live stream list and current live information (StateFlow).
     *
     * LiveListState holds reactive data related to the live stream list and the current
     * live stream. It can be used to drive UI updates.
     */
    abstract val liveState: LiveListState

    /**
     * 获取直播列表。
     *
     * 该接口支持按分页方式拉取直播列表。
     *
     * 流程说明：
     * 1. 首次拉取时，`cursor` 传入 ""，表示从第一页开始拉取；
     * 2. 通过回调中的 `LiveListResult.cursor` 获取下一页游标；
     * 3. 若下一页游标为空字符串，表示已经到达在线列表末尾，不再有更多数据。
     *
     * Fetch the list of live streams.
     *
     * This API supports pagination for fetching live lists.
     *
     * Flow:
     * 1. On first call, pass "" as `cursor` to start from the first page;
     * 2. Obtain the next page cursor from `LiveListResult.cursor` in the callback;
     * 3. If the returned cursor is an empty string, it means there is no more data.
     *
     * @param cursor 分页游标，首次调用传 ""
     * @param count  需要拉取的直播数量，建议值：20
     * @param completion 获取结果回调，成功返回 LiveListResult，失败通过回调返回错误信息。
     * @sample
     * ```kotlin
     * // 第一次获取直播列表
     * liveListStore.fetchLiveList(cursor = "", count = 20) { result ->
     *     result.onSuccess { listResult ->
     *         val liveList = listResult.liveInfoList // 当前页直播列表
     *         val nextCursor = listResult.cursor     // 下一页游标
     *         val hasMore = nextCursor.isNotEmpty()  // 是否还有更多数据
     *     }.onFailure { error ->
     *         // 处理失败
     *     }
     * }
     *
     * // 加载更多时，使用上次返回的 cursor 给 cursor 参数
     * if (hasMore) {
     *     liveListStore.fetchLiveList(cursor = nextCursor, count = 20) { result ->
     *         // 处理新的一页数据
     *     }
     * }
     * ```
     */
    abstract fun fetchLiveList(cursor: String, count: Int, completion: CompletionHandler?)

    /**
     * 创建新的直播间。
     *
     * 注意事项：直播间创建者默认成为主播（Owner）。
     *
     * Create Live Stream
     *
     * Description: Create a new live stream. The creator becomes the owner (host) by default.
     *
     * @param liveInfo 直播基础信息（如标题、封面、观众数等）
     * @param completion  创建结果回调，成功返回 LiveInfo，失败通过回调返回错误信息。
     */
    abstract fun startLive(liveInfo: LiveInfo, completion: LiveInfoCompletionHandler?)

    /**
     * 结束直播，销毁直播间。
     *
     * 注意事项：
     * - 直播间创建者可以在任何条件下调用；
     * - 直播间普通成员的调用结果依赖于初始化时 keepOwnerOnLeave 的配置。
     *
     * End Live Stream
     *
     * Description: End a live stream. Only the owner can call this method.
     *
     * @param completion  结束直播结果回调，失败通过回调返回错误信息。
     */
    abstract fun endLive(completion: StopLiveCompletionHandler?)

    /**
     * 加入指定的直播间。
     *
     * Join Live Stream
     *
     * Description: Join a specific live stream.
     *
     * @param liveID 直播间 ID
     * @param completion 加入结果回调，成功返回 LiveInfo，失败通过回调返回错误信息。
     */
    abstract fun joinLive(liveID: String, completion: LiveInfoCompletionHandler?)

    /**
     * 离开当前直播间。
     *
     * 普通成员可调用；直播间创建者也可调用，但结果取决于初始化时 keepOwnerOnLeave 的配置。
     *
     * Leave Live Stream
     *
     * Description: Leave the current live stream. Available to all members. Owner can leave
     * with different behavior based on keepOwnerOnLeave configuration.
     *
     * @param completion 离开结果回调，失败通过回调返回错误信息。
     */
    abstract fun leaveLive(completion: CompletionHandler?)

    /**
     * 拉取指定 liveID 的直播信息。
     *
     * Get Live Info
     *
     * Description: Fetch live stream information by liveID.
     *
     * @param liveID 房间 ID
     * @param completion 获取结果回调，成功返回 LiveInfo，失败通过回调返回错误信息。
     */
    abstract fun fetchLiveInfo(liveID: String, completion: LiveInfoCompletionHandler?)

    /**
     * 更新直播间的基础信息（仅主播可更新）。
     *
     * - 更新的字段由 modifyFlagList 指定；
     * - 与服务器的信息内容合并时，对于空值字段，会沿用服务器当前已有的值。
     *
     * Update Live Stream Info
     *
     * Description: Update live stream basic information. Only the owner can update.
     *
     * @param liveInfo 需要更新的直播信息
     * @param modifyFlagList 标识字段更新范围
     * @param completion 更新结果回调，失败通过回调返回错误信息。
     */
    abstract fun updateLiveInfo(
        liveInfo: LiveInfo,
        modifyFlagList: List<LiveInfo.ModifyFlag>,
        completion: CompletionHandler?
    )

    /**
     * 更新直播间的业务扩展信息（metaData）。
     *
     * 用于扩展业务自定义信息。
     *
     * Set Live Stream Custom Extended Info
     *
     * Description: Update live stream custom extended information for business customization.
     *
     * @param metaData 自定义扩展信息
     * @param completion 设置结果回调，失败通过回调返回错误信息
     */
    abstract fun updateLiveMetaData(metaData: HashMap<String, String>, completion: CompletionHandler?)

    /**
     * 查询指定 keys 的业务扩展数据（metaData）。
     *
     * 返回结果为 keys 对应的所有 metaData（若结果不为空）。
     *
     * Query Live Stream Custom Extended Info
     *
     * Description: Query custom extended information for the specified keys. Returns all metaData for the keys if result is not empty.
     *
     * @param keys metaData 对应的键
     * @param completion 查询结果回调，成功返回 Map<key, metaData>，失败通过回调返回错误信息
     */
    abstract fun queryMetaData(keys: List<String>, completion: MetaDataCompletionHandler)

    /**
     * 调用实验性 API，用于扩展功能。
     *
     * Call Experimental API
     *
     * Description: Call experimental API for extended functionality.
     *
     * @param jsonStr 序列化后的 JSON 字符串
     * @param completion 实验性 API 调用结果回调，成功返回 Map<String, String>，失败通过回调返回错误信息
     */
    abstract fun callExperimentalAPI(jsonStr: String, completion: ExperimentalAPICallback?)

    /**
     * 订阅实验性事件通知。
     *
     * @param event 事件名称
     * @param callback 要订阅的事件的回调，参数1是事件名称，参数2是JSON字符串格式的事件信息
     * @return 订阅令牌，可用于取消订阅
     */
    abstract fun subscribeExperimentalEvent(event: String, callback: (String, String) -> Unit): SubscriptionToken

    /**
     * 取消订阅实验性事件通知。
     *
     * @param token 订阅返回的令牌
     */
    abstract fun unsubscribeExperimentalEvent(token: SubscriptionToken)

    /**
     * 重置当前 Store 内部维护的状态与组件实例。
     *
     * 该方法用于清理当前页面或当前直播会话中缓存的数据，使 Store 回到可重新
     * 初始化、重新使用的状态。
     *
     * Reset the internally maintained state and component instances of the current Store.
     */
    abstract fun reset()

    /**
     * 监听直播状态变化。
     *
     * 典型事件：直播间创建者结束直播，所有观众收到直播结束回调。
     *
     * Add Live Stream Event Observer
     *
     * Description: Add event listener for live stream events, such as host ending the live stream.
     *
     * @param listener 监听器
     */
    abstract fun addLiveListListener(listener: LiveListListener)

    /**
     * 移除监听直播结束。
     *
     * Remove Live Stream Event Observer
     *
     * Description: Remove event listener for live stream events.
     *
     * @param listener 需要移除的监听器
     */
    abstract fun removeLiveListListener(listener: LiveListListener)
}
