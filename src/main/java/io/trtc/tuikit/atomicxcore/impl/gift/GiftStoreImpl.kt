/*
 * Mirrors one live room's gift state (gift categories, the gifting switch and per-receiver
 * statistics) from the engine behind EngineBridge, and forwards gift commands to it. On
 * construction it subscribes weakly to an event channel and a state channel, then queries a state
 * snapshot. Snapshot entries and state pushes both pass through applyState, which decodes the maps
 * into models and merges lists through applyListModify into the backing flows. Gift events are
 * filtered by liveID, decoded and sent to every registered GiftListener. Every command carries
 * liveID as its id.
 */
package io.trtc.tuikit.atomicxcore.impl.gift

import com.google.gson.reflect.TypeToken
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.gift.Gift
import io.trtc.tuikit.atomicxcore.api.gift.GiftCategory
import io.trtc.tuikit.atomicxcore.api.gift.GiftListener
import io.trtc.tuikit.atomicxcore.api.gift.GiftState
import io.trtc.tuikit.atomicxcore.api.gift.GiftStatisticInfo
import io.trtc.tuikit.atomicxcore.api.gift.GiftStore
import io.trtc.tuikit.atomicxcore.api.live.LiveUserInfo
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
import io.trtc.tuikit.atomicxcore.impl.common.ListModifyType
import io.trtc.tuikit.atomicxcore.impl.common.ListenerDispatcher
import io.trtc.tuikit.atomicxcore.impl.live.liveUserInfoFromMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 礼物状态事件总线频道。 */
private const val stateChannel = "GiftModule.stateChanged"

/** 礼物事件总线频道。 */
private const val eventChannel = "GiftModule.event"

/**
 * Command names sent through EngineBridge; each call passes this store's liveID as the id.
 */
private const val kSendGift = "GiftModule.sendGift"
private const val kRefreshUsableGifts = "GiftModule.refreshUsableGifts"
private const val kSetGiftEnabled = "GiftModule.setGiftEnabled"

/** 同步 State 查询命令名。 */
private const val kQueryState = "GiftModule.queryState"

/** 设置语言命令名。 */
private const val kSetLanguage = "GiftModule.setLanguage"


/**
 * 礼物 Store 实现（可用礼物 / 打赏开关 / 领取统计 / 送礼事件 / 送礼命令）。
 *
 * 在 [init] 中订阅 `GiftModule.event` 与 `GiftModule.stateChanged` 事件，并同步拉取一次
 * State 快照作为基线；[onModuleStateChanged] 收到推送后由 [applyState] 按 `property`
 * 与 `listModifyType` 更新对应的 `MutableStateFlow`。
 *
 * 事件副作用（`onReceiveGift`）：[onModuleEvent] 收到后直接通知 [GiftListener]。
 */
internal class GiftStoreImpl(private val liveID: String) : GiftStore() {

    /**
     * Backing flows for giftState; only applyState writes them after construction, and their
     * initial values are the ones a "reset" push restores.
     */
    private val _usableGifts = MutableStateFlow<List<GiftCategory>>(emptyList())
    private val _isGiftEnabled = MutableStateFlow(true)
    private val _userGiftStatisticsList = MutableStateFlow<List<GiftStatisticInfo>>(emptyList())

    /**
     * Callers get read-only views of the three backing flows.
     */
    override val giftState = GiftState(
        usableGifts = _usableGifts.asStateFlow(),
        isGiftEnabled = _isGiftEnabled.asStateFlow(),
        userGiftStatisticsList = _userGiftStatisticsList.asStateFlow(),
    )

    /**
     * Holds the GiftListener instances that onModuleEvent notifies.
     */
    private val listeners = ListenerDispatcher<GiftListener>()

    // ====================================================================
    // 生命周期：订阅事件通道 & 初始化 State 基线
    // ====================================================================

    init {
        // 订阅 `GiftModule.event`（礼物事件副作用）。
        EngineBridge.subscribeWeakly(eventChannel, this) { self, id, json ->
            self.onModuleEvent(id, json)
        }

        // 订阅 `GiftModule.stateChanged`（State 变更推送）。
        EngineBridge.subscribeWeakly(stateChannel, this) { self, id, json ->
            self.onModuleStateChanged(id, json)
        }

        // 同步拉取一次 State 快照作为初始基线。
        queryState()
    }

    // ====================================================================
    // List modify type 处理
    // ====================================================================

    /** 按 [modifyType] 把 [payload] 合并进 [current]，以 [keyOf] 作为元素标识。 */
    private fun <T> applyListModify(
        current: List<T>,
        modifyType: Int,
        payload: List<T>,
        keyOf: (T) -> String,
    ): List<T> = when (ListModifyType.fromValue(modifyType)) {
        // FULL takes the payload as the whole new list, so an empty payload clears the list.
        ListModifyType.FULL -> payload
        ListModifyType.ADD -> {
            // ADD upserts by key: current [A,B] plus payload [B',C] gives [A,B',C], with existing
            // keys keeping their position and new keys appended. Duplicate keys in current
            // collapse to the last one.
            val merged = LinkedHashMap<String, T>()
            for (item in current) merged[keyOf(item)] = item
            for (item in payload) merged[keyOf(item)] = item
            merged.values.toList()
        }
        ListModifyType.REMOVE -> {
            // REMOVE uses only the payload's keys: current [A,B,C] with payload [B] gives [A,C].
            // Keys not present in current are ignored.
            val removedKeys = payload.map(keyOf).toSet()
            current.filter { keyOf(it) !in removedKeys }
        }
        ListModifyType.REPLACE -> {
            // REPLACE only updates keys that already exist: current [A,B] with payload [B',C]
            // gives [A,B'], and C is dropped. If the payload repeats a key, associateBy keeps the
            // last one.
            val replacements = payload.associateBy(keyOf)
            current.map { replacements[keyOf(it)] ?: it }
        }
        ListModifyType.NONE -> current
    }

    // ====================================================================
    // State 事件消费
    // ====================================================================

    /**
     * 处理 State 推送，按 `property` 更新对应字段：
     * - usableGifts:          [GiftCategory]（按 `listModifyType` 合并）
     * - isGiftEnabled:        Boolean
     * - userGiftStatisticsList:[GiftStatisticInfo]（按 `listModifyType` 合并）
     * - reset:                重置为初始值
     */
    @Suppress("UNCHECKED_CAST")
    private fun applyState(dict: Map<String, Any?>) {
        // An entry without a string property is dropped, and an unrecognised property matches no
        // branch, so nothing changes.
        val property = dict["property"] as? String ?: return
        // A missing or non-numeric listModifyType falls back to FULL, which ListModifyType.fromValue
        // decodes like any pushed value.
        val modifyType = (dict["listModifyType"] as? Number)?.toInt() ?: ListModifyType.FULL.value
        when (property) {
            "reset" -> {
                // These are the same values the field declarations start with.
                _usableGifts.value = emptyList()
                _isGiftEnabled.value = true
                _userGiftStatisticsList.value = emptyList()
            }
            "usableGifts" -> {
                // Categories are keyed by categoryID. A category decoded without an ID gets "", so
                // under ADD or REPLACE all such categories share one key.
                val items = mapToGiftCategoryList(dict["usableGifts"])
                _usableGifts.value = applyListModify(
                    _usableGifts.value,
                    modifyType,
                    items,
                ) { it.categoryID }
            }
            "userGiftStatisticsList" -> {
                // Statistics are keyed by receiver, so there is one entry per receiver.
                val items = mapToGiftStatisticInfoList(dict["userGiftStatisticsList"])
                _userGiftStatisticsList.value = applyListModify(
                    _userGiftStatisticsList.value,
                    modifyType,
                    items,
                ) { it.receiver }
            }
            "isGiftEnabled" -> {
                // A missing or non-Boolean value sets gifting back to enabled.
                _isGiftEnabled.value = dict["isGiftEnabled"] as? Boolean ?: true
            }
        }
    }

    // ====================================================================
    // Map → AtomicXCore 数据模型映射
    // ====================================================================

    @Suppress("UNCHECKED_CAST")
    private fun mapToGift(dict: Map<String, Any?>?): Gift? {
        // Missing or mistyped fields fall back to "" or 0. level and coins accept any Number, so
        // 5.0 becomes 5.
        if (dict == null) return null
        val extensionInfo = dict["extensionInfo"] as? Map<String, Any?> ?: emptyMap()
        return Gift(
            giftID = dict["giftID"] as? String ?: "",
            name = dict["name"] as? String ?: "",
            desc = dict["desc"] as? String ?: "",
            iconURL = dict["iconURL"] as? String ?: "",
            resourceURL = dict["resourceURL"] as? String ?: "",
            level = (dict["level"] as? Number)?.toLong() ?: 0L,
            coins = (dict["coins"] as? Number)?.toLong() ?: 0L,
            extensionInfo = extensionInfo,
        )
    }

    @Suppress("UNCHECKED_CAST")
    private fun mapToGiftCategory(dict: Map<String, Any?>?): GiftCategory? {
        if (dict == null) return null
        // Elements of giftList that are not maps are dropped instead of failing the whole
        // category.
        val giftList: List<Gift> =
            (dict["giftList"] as? List<*>)?.mapNotNull { mapToGift(it as? Map<String, Any?>) } ?: emptyList()
        val extensionInfo = dict["extensionInfo"] as? Map<String, Any?> ?: emptyMap()
        return GiftCategory(
            categoryID = dict["categoryID"] as? String ?: "",
            name = dict["name"] as? String ?: "",
            desc = dict["desc"] as? String ?: "",
            extensionInfo = extensionInfo,
            giftList = giftList,
        )
    }

    @Suppress("UNCHECKED_CAST")
    private fun mapToGiftCategoryList(raw: Any?): List<GiftCategory> {
        if (raw == null) return emptyList()
        // A non-list value decodes to an empty list, which a FULL modify then applies as a clear.
        val list = raw as? List<*> ?: return emptyList()
        return list.mapNotNull { mapToGiftCategory(it as? Map<String, Any?>) }
    }

    /**
     * Each count accepts any Number and defaults to 0 when it is missing.
     */
    private fun mapToGiftStatisticInfo(dict: Map<String, Any?>?): GiftStatisticInfo? {
        if (dict == null) return null
        return GiftStatisticInfo(
            receiver = dict["receiver"] as? String ?: "",
            totalGiftCount = (dict["totalGiftCount"] as? Number)?.toLong() ?: 0L,
            totalGiftCoins = (dict["totalGiftCoins"] as? Number)?.toLong() ?: 0L,
            totalGiftSendersCount = (dict["totalGiftSendersCount"] as? Number)?.toLong() ?: 0L,
        )
    }

    @Suppress("UNCHECKED_CAST")
    private fun mapToGiftStatisticInfoList(raw: Any?): List<GiftStatisticInfo> {
        if (raw == null) return emptyList()
        val list = raw as? List<*> ?: return emptyList()
        // Non-map elements are skipped, so the result can be shorter than the raw list.
        return list.mapNotNull { mapToGiftStatisticInfo(it as? Map<String, Any?>) }
    }

    // ====================================================================
    // 事件副作用消费（onReceiveGift）
    // ====================================================================

    /**
     * 处理 `GiftModule.event` 推送（`onReceiveGift`）。
     * payload 形如 `{ type, liveID, gift, count, sender, receiver }`；
     * 这里过滤 liveID 自身再分发给 [GiftListener]。
     */
    @Suppress("UNCHECKED_CAST")
    private fun onModuleEvent(id: String, json: String) {
        // Events for another room, unparsable JSON, a missing type and any type other than
        // onReceiveGift are all dropped silently.
        if (id != liveID) return
        val dict = EngineBridge.parseJSON(json) ?: return
        val type = dict["type"] as? String ?: return
        if (type != "onReceiveGift") return
        // The liveID passed to listeners comes from the payload and can differ from the channel id
        // used in the filter above. It defaults to "".
        val eventLiveID = dict["liveID"] as? String ?: ""
        // A missing gift map still produces a notification, with a default Gift().
        val gift = mapToGift(dict["gift"] as? Map<String, Any?>) ?: Gift()
        val count = (dict["count"] as? Number)?.toInt() ?: 0
        val sender = liveUserInfoFromMap(dict["sender"] as? Map<String, Any?>)
        val receiver = liveUserInfoFromMap(dict["receiver"] as? Map<String, Any?>)
        // Each listener gets both callbacks for a single event, first without the receiver and
        // then with it.
        listeners.notify {
            onReceiveGift(eventLiveID, gift, count, sender)
            onReceiveGiftWithReceiver(eventLiveID, gift, count, sender, receiver)
        }
    }

    /** 处理 `GiftModule.stateChanged` 推送。 */
    private fun onModuleStateChanged(id: String, json: String) {
        // This is the same room filter as for events; a parse failure leaves the state untouched.
        if (id != liveID) return
        val dict = EngineBridge.parseJSON(json) ?: return
        applyState(dict)
    }

    /** 同步 State 查询。 */
    private fun queryState() {
        // The snapshot is a JSON array of state-change entries in the same shape as pushes,
        // applied in array order. A null result or a failed decode leaves the flows at their
        // defaults.
        val json = EngineBridge.query(kQueryState, emptyMap(), id = liveID) ?: return
        val list: List<Map<String, Any?>>? =
            EngineBridge.fromJson(json, object : TypeToken<List<Map<String, Any?>>>() {})
        list?.forEach { applyState(it) }
    }

    // ====================================================================
    // GiftStore 命令
    // ====================================================================

    override fun addGiftListener(listener: GiftListener?) {
        // Listeners added here are notified only for events that pass the onModuleEvent filters.
        listeners.addListener(listener)
    }

    override fun refreshUsableGifts(completion: CompletionHandler?) {
        // Completion is handed straight to the bridge; the gift list itself changes only when
        // applyState receives usableGifts data.
        EngineBridge.invokeWithCompletion(kRefreshUsableGifts, emptyMap(), completion, id = liveID)
    }

    override fun removeGiftListener(listener: GiftListener?) {
        listeners.removeListener(listener)
    }

    override fun sendGift(giftID: String, count: Int, receiver: String, completion: CompletionHandler?) {
        // The arguments are passed through as given, with no checks on count or receiver here.
        val params = mapOf(
            "giftID" to giftID,
            "count" to count,
            "receiver" to receiver,
        )
        EngineBridge.invokeWithCompletion(kSendGift, params, completion, id = liveID)
    }

    override fun setGiftEnabled(enabled: Boolean, completion: CompletionHandler?) {
        // The local isGiftEnabled flow is not changed here; it changes only when an isGiftEnabled
        // entry reaches applyState.
        val params = mapOf("enabled" to enabled)
        EngineBridge.invokeWithCompletion(kSetGiftEnabled, params, completion, id = liveID)
    }

    /** 设置语言。 */
    override fun setLanguage(language: String) {
        val params = mapOf("language" to language)
        // This uses invoke rather than invokeWithCompletion, so the caller gets no result
        // callback.
        EngineBridge.invoke(kSetLanguage, params, id = liveID)
    }
}
