/*
 * Keeps one live room's battle state in three read-only flows and relays battle events to
 * registered listeners, with all traffic going through the engine bridge. On creation it
 * subscribes to the battle event and state channels, then pulls a full snapshot with queryState.
 * Snapshot entries and later state messages both go through applyState, which switches on each
 * entry's "property" field. Messages whose id differs from liveID are dropped, so the store reacts
 * only to its own room. Commands turn their arguments into maps and hand them to the bridge with
 * liveID; only requestBattle parses a result itself.
 */
package io.trtc.tuikit.atomicxcore.impl.live

import com.google.gson.reflect.TypeToken
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.device.DeviceStatus
import io.trtc.tuikit.atomicxcore.api.live.BattleConfig
import io.trtc.tuikit.atomicxcore.api.live.BattleEndedReason
import io.trtc.tuikit.atomicxcore.api.live.BattleInfo
import io.trtc.tuikit.atomicxcore.api.live.BattleListener
import io.trtc.tuikit.atomicxcore.api.live.BattleRequestCallback
import io.trtc.tuikit.atomicxcore.api.live.BattleState
import io.trtc.tuikit.atomicxcore.api.live.BattleStore
import io.trtc.tuikit.atomicxcore.api.live.Role
import io.trtc.tuikit.atomicxcore.api.live.SeatUserInfo
import io.trtc.tuikit.atomicxcore.api.live.SuspendStatus
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
import io.trtc.tuikit.atomicxcore.impl.common.ListModifyType
import io.trtc.tuikit.atomicxcore.impl.common.ListenerDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val kQueryState           = "BattleModule.queryState"
private const val kRequestBattle        = "BattleModule.requestBattle"
private const val kCancelBattleRequest  = "BattleModule.cancelBattleRequest"
private const val kAcceptBattle         = "BattleModule.acceptBattle"
private const val kRejectBattle         = "BattleModule.rejectBattle"
private const val kExitBattle           = "BattleModule.exitBattle"
private const val stateChannel          = "BattleModule.stateChanged"
private const val eventChannel          = "BattleModule.event"

internal class BattleStoreImpl(private val liveID: String) : BattleStore() {
    /**
     * Null means no battle is set. An empty or non-map currentBattleInfo entry sets it to null,
     * and so does reset.
     */
    private val _currentBattleInfo = MutableStateFlow<BattleInfo?>(null)
    private val _battleUsers = MutableStateFlow<List<SeatUserInfo>>(emptyList())
    /**
     * Keyed by the string form of each key in the battleScore message. Every battleScore message
     * replaces the whole map instead of merging into it.
     */
    private val _battleScore = MutableStateFlow<Map<String, Int>>(emptyMap())

    /**
     * Callers only get asStateFlow views, so they can observe the flows but cannot write them;
     * only applyState writes the backing values.
     */
    override val battleState = BattleState(
        currentBattleInfo = _currentBattleInfo.asStateFlow(),
        battleUsers = _battleUsers.asStateFlow(),
        battleScore = _battleScore.asStateFlow(),
    )

    /**
     * Holds the BattleListener registrations. Every branch in onModuleEvent fans out through its
     * notify.
     */
    private val listeners = ListenerDispatcher<BattleListener>()

    init {
        // Both subscriptions are registered before queryState runs, so a state message delivered
        // after the snapshot reply still reaches applyState.
        EngineBridge.subscribeWeakly("BattleModule.event", this, BattleStoreImpl::onModuleEvent)
        EngineBridge.subscribeWeakly("BattleModule.stateChanged", this, BattleStoreImpl::onModuleStateChanged)
        // Applies the snapshot inside the constructor. If the query returns null, or the JSON does
        // not parse as a list of maps, the flows keep their empty defaults.
        queryState()
    }

    // Applies a list update of the given listModifyType to the current list (full replace, keyed add, remove, replace).

    private fun <T> applyListModify(current: List<T>, modifyType: Int, payload: List<T>, keyOf: (T) -> String): List<T> {
        // Worked example with items keyed A, B, C, current [A1, B1] and payload [B2, C1]. FULL
        // gives [B2, C1]. ADD gives [A1, B2, C1]: B keeps its slot with the new value and C is
        // appended. REMOVE gives [A1]. REPLACE gives [A1, B2], with C ignored because it was not
        // present. NONE leaves [A1, B1].
        return when (ListModifyType.fromValue(modifyType)) {
            ListModifyType.FULL -> payload
            ListModifyType.ADD -> {
                // LinkedHashMap keeps first-insertion order, so existing items keep their
                // positions and a payload item with a repeated key overwrites in place. Duplicate
                // keys inside current also collapse to the last one.
                val merged = LinkedHashMap<String, T>()
                for (e in current) merged[keyOf(e)] = e
                for (e in payload) merged[keyOf(e)] = e
                merged.values.toList()
            }
            ListModifyType.REMOVE -> {
                // Only the keys of the payload items matter here; their other fields are ignored.
                val gone = payload.map { keyOf(it) }.toSet()
                current.filterNot { keyOf(it) in gone }
            }
            ListModifyType.REPLACE -> {
                val patch = payload.associateBy { keyOf(it) }
                current.map { patch[keyOf(it)] ?: it }
            }
            ListModifyType.NONE -> current
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun applyState(dict: Map<String, Any?>) {
        // Entries without a string property are ignored, and so are properties that match no
        // branch below.
        val prop = dict["property"] as? String ?: return
        // A missing or non-numeric listModifyType falls back to FULL. Only the battleUsers branch
        // reads it; battleScore is always replaced whole.
        val modifyType = (dict["listModifyType"] as? Number)?.toInt() ?: ListModifyType.FULL.value
        // Each branch reads its value from the key that equals the property name, e.g.
        // {"property":"battleUsers","battleUsers":[...]}. battleUsers merge by userID. A
        // battleScore value that is not a map leaves the scores unchanged, and a single score that
        // is not a number is stored as 0.
        when (prop) {
            "currentBattleInfo" -> _currentBattleInfo.value = (dict["currentBattleInfo"] as? Map<String, Any?>)?.let { if (it.isNotEmpty()) mapToBattleInfo(it) else null }
            "battleUsers" -> _battleUsers.value = applyListModify(_battleUsers.value, modifyType, mapToSeatUserInfoList(dict["battleUsers"])) { it.userID }
            "battleScore" -> (dict["battleScore"] as? Map<*, *>)?.let { scores ->
                _battleScore.value = scores.entries.associate { (k, v) -> k.toString() to ((v as? Number)?.toInt() ?: 0) }
            }
            "reset" -> {
                // reset clears all three flows together, whatever the listModifyType.
                _currentBattleInfo.value = null
                _battleUsers.value = emptyList()
                _battleScore.value = emptyMap()
            }
        }
    }

    // Map -> data object converters

    private fun intToBattleEndedReason(value: Int?): BattleEndedReason = BattleEndedReason.entries.firstOrNull { it.value == (value ?: BattleEndedReason.TIME_OVER.value) } ?: BattleEndedReason.TIME_OVER

    /**
     * A null or unmatched value maps to OFF, in the same way that intToBattleEndedReason falls
     * back to TIME_OVER.
     */
    private fun intToDeviceStatus(value: Int?): DeviceStatus = DeviceStatus.entries.firstOrNull { it.value == (value ?: DeviceStatus.OFF.value) } ?: DeviceStatus.OFF

    @Suppress("UNCHECKED_CAST")
    private fun mapToBattleInfo(dict: Map<String, Any?>?): BattleInfo {
        // A null map yields a default BattleInfo rather than null, so event handlers always pass a
        // non-null object.
        if (dict == null) return BattleInfo()
        val configMap = dict["config"] as? Map<String, Any?>
        // Starts from the BattleConfig defaults. Each field is overwritten only when the config
        // map holds it with the expected type.
        val config = BattleConfig()
        configMap?.let {
            (it["duration"] as? Number)?.let { v -> config.duration = v.toInt() }
            (it["needResponse"] as? Boolean)?.let { v -> config.needResponse = v }
            (it["extensionInfo"] as? String)?.let { v -> config.extensionInfo = v }
        }
        // A missing or mistyped battleID becomes "", and a missing startTime or endTime becomes 0.
        // Numbers of any JSON numeric type are narrowed with toLong, so 1.9 becomes 1.
        return BattleInfo(
            battleID = dict["battleID"] as? String ?: "",
            config = config,
            startTime = (dict["startTime"] as? Number)?.toLong() ?: 0,
            endTime = (dict["endTime"] as? Number)?.toLong() ?: 0,
        )
    }

    private fun mapToSeatUserInfo(dict: Map<String, Any?>?): SeatUserInfo {
        if (dict == null) return SeatUserInfo()
        // A missing role falls back to GENERAL_USER, and so does a number that matches no Role
        // entry.
        val roleInt = (dict["role"] as? Number)?.toInt() ?: Role.GENERAL_USER.value
        // The suspend status is read from the userSuspendStatus key. Missing allow flags default
        // to true, and missing device statuses to OFF.
        return SeatUserInfo(
            userID = dict["userID"] as? String ?: "",
            userName = dict["userName"] as? String ?: "",
            avatarURL = dict["avatarURL"] as? String ?: "",
            role = Role.entries.firstOrNull { it.value == roleInt } ?: Role.GENERAL_USER,
            liveID = dict["liveID"] as? String ?: "",
            microphoneStatus = intToDeviceStatus((dict["microphoneStatus"] as? Number)?.toInt()),
            allowOpenMicrophone = dict["allowOpenMicrophone"] as? Boolean ?: true,
            cameraStatus = intToDeviceStatus((dict["cameraStatus"] as? Number)?.toInt()),
            allowOpenCamera = dict["allowOpenCamera"] as? Boolean ?: true,
            suspendStatus = SuspendStatus.parse((dict["userSuspendStatus"] as? Number)?.toInt() ?: SuspendStatus.NONE.value),
        )
    }

    // Elements that are not maps become default SeatUserInfo entries
    @Suppress("UNCHECKED_CAST")
    private fun mapToSeatUserInfoList(raw: Any?): List<SeatUserInfo> = (raw as? List<*>)?.mapNotNull { (it as? Map<String, Any?>)?.let { m -> mapToSeatUserInfo(m) } } ?: emptyList()

    // Events & state

    @Suppress("UNCHECKED_CAST")
    private fun onModuleEvent(id: String, json: String) {
        // Events for other rooms are dropped before parsing. Unparsable JSON and unknown type
        // values are ignored without any notification.
        if (id != liveID) return
        val dict = EngineBridge.parseJSON(json) ?: return
        when (dict["type"] as? String) {
            "onBattleRequestReceived" -> {
                // All fields are decoded before notify, so every listener receives the same
                // objects. A missing battleID is passed as "".
                val battleID = dict["battleID"] as? String ?: ""; val inviter = mapToSeatUserInfo(dict["inviter"] as? Map<String, Any?>); val invitee = mapToSeatUserInfo(dict["invitee"] as? Map<String, Any?>)
                listeners.notify { onBattleRequestReceived(battleID, inviter, invitee) }
            }
            "onBattleRequestCancelled" -> {
                val battleID = dict["battleID"] as? String ?: ""; val inviter = mapToSeatUserInfo(dict["inviter"] as? Map<String, Any?>); val invitee = mapToSeatUserInfo(dict["invitee"] as? Map<String, Any?>)
                listeners.notify { onBattleRequestCancelled(battleID, inviter, invitee) }
            }
            "onBattleStarted" -> {
                // invitees arrive as a list, and mapToSeatUserInfoList skips its non-map elements.
                val battleInfo = mapToBattleInfo(dict["battleInfo"] as? Map<String, Any?>); val inviter = mapToSeatUserInfo(dict["inviter"] as? Map<String, Any?>); val invitees = mapToSeatUserInfoList(dict["invitees"])
                listeners.notify { onBattleStarted(battleInfo, inviter, invitees) }
            }
            "onBattleEnded" -> {
                // A missing or unknown reason is reported as TIME_OVER.
                val battleInfo = mapToBattleInfo(dict["battleInfo"] as? Map<String, Any?>); val reason = intToBattleEndedReason((dict["reason"] as? Number)?.toInt())
                listeners.notify { onBattleEnded(battleInfo, reason) }
            }
            "onUserJoinBattle" -> {
                val battleID = dict["battleID"] as? String ?: ""; val battleUser = mapToSeatUserInfo(dict["battleUser"] as? Map<String, Any?>)
                listeners.notify { onUserJoinBattle(battleID, battleUser) }
            }
            "onUserExitBattle" -> {
                val battleID = dict["battleID"] as? String ?: ""; val battleUser = mapToSeatUserInfo(dict["battleUser"] as? Map<String, Any?>)
                listeners.notify { onUserExitBattle(battleID, battleUser) }
            }
            "onBattleRequestAccept" -> {
                val battleID = dict["battleID"] as? String ?: ""; val inviter = mapToSeatUserInfo(dict["inviter"] as? Map<String, Any?>); val invitee = mapToSeatUserInfo(dict["invitee"] as? Map<String, Any?>)
                listeners.notify { onBattleRequestAccept(battleID, inviter, invitee) }
            }
            "onBattleRequestReject" -> {
                val battleID = dict["battleID"] as? String ?: ""; val inviter = mapToSeatUserInfo(dict["inviter"] as? Map<String, Any?>); val invitee = mapToSeatUserInfo(dict["invitee"] as? Map<String, Any?>)
                listeners.notify { onBattleRequestReject(battleID, inviter, invitee) }
            }
            "onBattleRequestTimeout" -> {
                val battleID = dict["battleID"] as? String ?: ""; val inviter = mapToSeatUserInfo(dict["inviter"] as? Map<String, Any?>); val invitee = mapToSeatUserInfo(dict["invitee"] as? Map<String, Any?>)
                listeners.notify { onBattleRequestTimeout(battleID, inviter, invitee) }
            }
            else -> {}
        }
    }

    /**
     * Uses the same liveID filter as events. The parsed dict is a single state entry, not the list
     * that queryState receives.
     */
    private fun onModuleStateChanged(id: String, json: String) {
        if (id != liveID) return
        val dict = EngineBridge.parseJSON(json) ?: return
        applyState(dict)
    }

    private fun queryState() {
        val json = EngineBridge.query("BattleModule.queryState", emptyMap(), liveID) ?: return
        // The anonymous TypeToken keeps the generic element type for Gson, so entries come back as
        // maps that applyState can read.
        val dicts = EngineBridge.fromJson(json, object : TypeToken<List<Map<String, Any?>>>() {}) ?: return
        // Entries are applied in list order. A later entry for the same property overwrites an
        // earlier one, or merges into it according to its listModifyType.
        dicts.forEach { applyState(it) }
    }

    // Methods

    @Suppress("UNCHECKED_CAST")
    override fun requestBattle(config: BattleConfig, userIDList: List<String>, timeout: Int, completion: BattleRequestCallback?) {
        // The config is flattened into a nested map with the three BattleConfig fields. userIDList
        // and timeout are passed as given.
        val params = mapOf(
            "config" to mapOf("duration" to config.duration, "needResponse" to config.needResponse, "extensionInfo" to config.extensionInfo),
            "userIDList" to userIDList, "timeout" to timeout,
        )
        EngineBridge.invokeWithResultHandler("BattleModule.requestBattle", params, liveID) { resultCode, errorMessage, resultJson ->
            if (resultCode == 0) {
                // Result code 0 means success. When the result JSON is null, empty, unparsable or
                // lacks a field, the success path reports an empty BattleInfo and an empty
                // resultMap.
                var battleInfo = BattleInfo()
                // linkedMapOf keeps the JSON key order. A value that is not a number becomes 0, so
                // {"u1":1,"u2":null} gives {u1=1, u2=0}.
                val resultMap = linkedMapOf<String, Int>()
                val dict: Map<String, Any?>? = if (!resultJson.isNullOrEmpty()) EngineBridge.parseJSON(resultJson) else null
                (dict?.get("battleInfo") as? Map<String, Any?>)?.let { battleInfo = mapToBattleInfo(it) }
                (dict?.get("resultMap") as? Map<*, *>)?.forEach { (k, v) -> resultMap[k.toString()] = (v as? Number)?.toInt() ?: 0 }
                // onSuccess runs only on code 0 and onError only otherwise. A null completion
                // means the result is not delivered anywhere.
                completion?.onSuccess(battleInfo, resultMap)
            } else {
                completion?.onError(resultCode, errorMessage)
            }
        }
    }

    override fun cancelBattleRequest(battleID: String?, userIDList: List<String>, completion: CompletionHandler?) {
        // A null battleID is sent as "". The completion handler goes to the bridge unchanged; the
        // same holds for accept, reject and exit below.
        EngineBridge.invokeWithCompletion("BattleModule.cancelBattleRequest", mapOf("battleID" to (battleID ?: ""), "userIDList" to userIDList), completion, liveID)
    }

    override fun acceptBattle(battleID: String?, completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion("BattleModule.acceptBattle", mapOf("battleID" to (battleID ?: "")), completion, liveID)
    }

    override fun rejectBattle(battleID: String?, completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion("BattleModule.rejectBattle", mapOf("battleID" to (battleID ?: "")), completion, liveID)
    }

    override fun exitBattle(battleID: String?, completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion("BattleModule.exitBattle", mapOf("battleID" to (battleID ?: "")), completion, liveID)
    }

    // Listeners

    override fun addBattleListener(listener: BattleListener?) {
        // Registers with the same dispatcher that onModuleEvent notifies.
        listeners.addListener(listener)
    }

    override fun removeBattleListener(listener: BattleListener?) {
        listeners.removeListener(listener)
    }
}
