/*
 * Mirrors one live room's seat state and forwards seat commands to a shared engine through
 * EngineBridge. Each command method packs its arguments into a string-keyed map and sends it with
 * an operation name and liveID, and any result comes back only through the optional completion.
 * State flows the other way: incoming JSON dictionaries for this liveID are decoded into SeatInfo,
 * LiveCanvas and related models and written into private MutableStateFlows, which liveSeatState
 * exposes read-only. Admin device events are relayed to registered LiveSeatListener objects.
 */
package io.trtc.tuikit.atomicxcore.impl.live

import com.google.gson.reflect.TypeToken
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.device.DeviceStatus
import io.trtc.tuikit.atomicxcore.api.live.AVStatistics
import io.trtc.tuikit.atomicxcore.api.live.DeviceControlPolicy
import io.trtc.tuikit.atomicxcore.api.live.LiveCanvas
import io.trtc.tuikit.atomicxcore.api.live.LiveSeatListener
import io.trtc.tuikit.atomicxcore.api.live.LiveSeatState
import io.trtc.tuikit.atomicxcore.api.live.LiveSeatStore
import io.trtc.tuikit.atomicxcore.api.live.MoveSeatPolicy
import io.trtc.tuikit.atomicxcore.api.live.RegionInfo
import io.trtc.tuikit.atomicxcore.api.live.Role
import io.trtc.tuikit.atomicxcore.api.live.SeatInfo
import io.trtc.tuikit.atomicxcore.api.live.SeatMode
import io.trtc.tuikit.atomicxcore.api.live.SeatUserInfo
import io.trtc.tuikit.atomicxcore.api.live.SuspendStatus
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
import io.trtc.tuikit.atomicxcore.impl.common.ListModifyType
import io.trtc.tuikit.atomicxcore.impl.common.ListenerDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * liveID scopes every outgoing call and is the value each incoming engine callback must match
 * before it can touch state or reach listeners.
 */
class LiveSeatStoreImpl(private val liveID: String) : LiveSeatStore() {

    /**
     * Partial updates merge seats by index in applyListModify, so two incoming entries with the
     * same index collapse into one.
     */
    private val _seatList = MutableStateFlow<List<SeatInfo>>(emptyList())
    private val _canvas = MutableStateFlow(LiveCanvas())
    /**
     * Maps a user ID string to an integer per speaking user; applyState replaces the whole map on
     * each update rather than merging.
     */
    private val _speakingUsers = MutableStateFlow<Map<String, Int>>(LinkedHashMap())
    /**
     * Partial updates merge entries by userID in applyListModify.
     */
    private val _avStatistics = MutableStateFlow<List<AVStatistics>>(emptyList())
    /**
     * FREE is the starting mode and also what a reset restores.
     */
    private val _seatMode = MutableStateFlow(SeatMode.FREE)

    /**
     * Read-only views over the private flows, so only this store can assign new values and
     * collectors see each one it assigns.
     */
    override val liveSeatState = LiveSeatState(
        seatList = _seatList.asStateFlow(),
        canvas = _canvas.asStateFlow(),
        speakingUsers = _speakingUsers.asStateFlow(),
        avStatistics = _avStatistics.asStateFlow(),
        seatMode = _seatMode.asStateFlow()
    )

    private val listeners = ListenerDispatcher<LiveSeatListener>()

    init {
        // The handlers are registered before the snapshot query, so state pushed by the engine
        // from this point on goes through the same applyState path as the snapshot entries.
        EngineBridge.subscribeWeakly("SeatModule.event", this, LiveSeatStoreImpl::onModuleEvent)
        EngineBridge.subscribeWeakly("SeatModule.stateChanged", this, LiveSeatStoreImpl::onModuleStateChanged)
        // Pulls the current state once at construction; the snapshot is a list of the same
        // property dictionaries that the stateChanged channel delivers.
        queryState()
    }

    override fun addLiveSeatEventListener(listener: LiveSeatListener) = listeners.addListener(listener)

    /**
     * A null userID is sent as an empty string rather than omitted; the other user-targeted
     * commands do the same, except setFeaturedHost and revokeFeaturedHost, whose userID cannot be
     * null.
     */
    override fun closeRemoteCamera(userID: String?, completion: CompletionHandler?) {
        val params = mapOf<String, Any?>(
            "userID" to (userID ?: "")
        )
        EngineBridge.invokeWithCompletion("SeatModule.closeRemoteCamera", params, completion, liveID)
    }

    override fun closeRemoteMicrophone(userID: String?, completion: CompletionHandler?) {
        val params = mapOf<String, Any?>(
            "userID" to (userID ?: "")
        )
        EngineBridge.invokeWithCompletion("SeatModule.closeRemoteMicrophone", params, completion, liveID)
    }

    override fun kickUserOutOfSeat(userID: String?, completion: CompletionHandler?) {
        val params = mapOf<String, Any?>(
            "userID" to (userID ?: "")
        )
        EngineBridge.invokeWithCompletion("SeatModule.kickUserOutOfSeat", params, completion, liveID)
    }

    override fun leaveSeat(completion: CompletionHandler?) {
        val params = emptyMap<String, Any?>()
        EngineBridge.invokeWithCompletion("SeatModule.leaveSeat", params, completion, liveID)
    }

    override fun lockSeat(seatIndex: Int, completion: CompletionHandler?) {
        val params = mapOf<String, Any?>(
            "seatIndex" to seatIndex
        )
        EngineBridge.invokeWithCompletion("SeatModule.lockSeat", params, completion, liveID)
    }

    override fun moveUserToSeat(
        userID: String?,
        targetIndex: Int,
        policy: MoveSeatPolicy?,
        completion: CompletionHandler?
    ) {
        // With no policy given, ABORT_WHEN_OCCUPIED is sent; enum arguments travel as their
        // integer value, not their name.
        val params = mapOf<String, Any?>(
            "userID" to (userID ?: ""),
            "targetIndex" to targetIndex,
            "policy" to (policy ?: MoveSeatPolicy.ABORT_WHEN_OCCUPIED).value
        )
        EngineBridge.invokeWithCompletion("SeatModule.moveUserToSeat", params, completion, liveID)
    }

    override fun muteMicrophone() {
        val params = emptyMap<String, Any?>()
        // No completion is passed, so the caller gets no success or failure result from this call.
        EngineBridge.invokeWithCompletion("SeatModule.muteMicrophone", params, null, liveID)
    }

    override fun openRemoteCamera(
        userID: String?,
        policy: DeviceControlPolicy,
        completion: CompletionHandler?
    ) {
        val params = mapOf<String, Any?>(
            "userID" to (userID ?: ""),
            "policy" to policy.value
        )
        EngineBridge.invokeWithCompletion("SeatModule.openRemoteCamera", params, completion, liveID)
    }

    override fun openRemoteMicrophone(
        userID: String?,
        policy: DeviceControlPolicy,
        completion: CompletionHandler?
    ) {
        val params = mapOf<String, Any?>(
            "userID" to (userID ?: ""),
            "policy" to policy.value
        )
        EngineBridge.invokeWithCompletion("SeatModule.openRemoteMicrophone", params, completion, liveID)
    }

    override fun removeLiveSeatEventListener(listener: LiveSeatListener) = listeners.removeListener(listener)

    override fun revokeFeaturedHost(userID: String, completion: CompletionHandler?) {
        val params = mapOf<String, Any?>(
            "userID" to userID
        )
        EngineBridge.invokeWithCompletion("SeatModule.revokeFeaturedHost", params, completion, liveID)
    }

    override fun setFeaturedHost(userID: String, completion: CompletionHandler?) {
        val params = mapOf<String, Any?>(
            "userID" to userID
        )
        EngineBridge.invokeWithCompletion("SeatModule.setFeaturedHost", params, completion, liveID)
    }

    override fun setSeatMode(mode: SeatMode, completion: CompletionHandler?) {
        val params = mapOf<String, Any?>(
            "mode" to mode.value
        )
        EngineBridge.invokeWithCompletion("SeatModule.setSeatMode", params, completion, liveID)
    }

    override fun takeSeat(seatIndex: Int, completion: CompletionHandler?) {
        val params = mapOf<String, Any?>(
            "seatIndex" to seatIndex
        )
        EngineBridge.invokeWithCompletion("SeatModule.takeSeat", params, completion, liveID)
    }

    override fun unlockSeat(seatIndex: Int, completion: CompletionHandler?) {
        val params = mapOf<String, Any?>(
            "seatIndex" to seatIndex
        )
        EngineBridge.invokeWithCompletion("SeatModule.unlockSeat", params, completion, liveID)
    }

    override fun unmuteMicrophone(completion: CompletionHandler?) {
        val params = emptyMap<String, Any?>()
        EngineBridge.invokeWithCompletion("SeatModule.unmuteMicrophone", params, completion, liveID)
    }

    /**
     * Callbacks for other rooms, and payloads whose JSON does not parse, are dropped before any
     * state changes.
     */
    private fun onModuleStateChanged(id: String, json: String) {
        if (id != liveID) return
        val dict = EngineBridge.parseJSON(json) ?: return
        applyState(dict)
    }

    private fun onModuleEvent(id: String, json: String) {
        if (id != liveID) return
        val dict = EngineBridge.parseJSON(json) ?: return
        // Events without a string type are ignored, as are any types not listed below.
        val type = dict["type"] as? String ?: return
        when (type) {
            "onLocalMicrophoneClosedByAdmin" -> {
                listeners.notify { onLocalMicrophoneClosedByAdmin() }
            }
            "onLocalCameraClosedByAdmin" -> {
                listeners.notify { onLocalCameraClosedByAdmin() }
            }
            "onLocalMicrophoneOpenedByAdmin" -> {
                // A missing or non-numeric policy becomes UNLOCK_ONLY through
                // intToDeviceControlPolicy.
                val policy = (dict["policy"] as? Number)?.toInt()
                val policyEnum = intToDeviceControlPolicy(policy)
                listeners.notify { onLocalMicrophoneOpenedByAdmin(policyEnum) }
            }
            "onLocalCameraOpenedByAdmin" -> {
                val policy = (dict["policy"] as? Number)?.toInt()
                val policyEnum = intToDeviceControlPolicy(policy)
                listeners.notify { onLocalCameraOpenedByAdmin(policyEnum) }
            }
        }
    }

    private fun queryState() {
        // If the query returns nothing or the result does not parse as a list of maps, the flows
        // keep their current values.
        val result = EngineBridge.query("SeatModule.queryState", emptyMap(), liveID) ?: return
        val list = EngineBridge.fromJson(result, object : TypeToken<List<Map<String, Any?>>>() {}) ?: return
        // Entries are applied in list order, so a later entry for the same property overwrites or
        // merges into an earlier one.
        list.forEach { applyState(it) }
    }

    /**
     * Merges a partial list update into current by a string key. With current seats keyed 0, 1, 2:
     * ADD with keys 1 and 3 replaces seat 1 in place and appends seat 3; REMOVE with key 1 leaves
     * 0 and 2; REPLACE with keys 1 and 5 updates 1 and drops 5 because it is absent; FULL returns
     * payload as is; NONE leaves current untouched.
     */
    private fun <T> applyListModify(
        current: List<T>,
        modifyType: Int,
        payload: List<T>,
        keyOf: (T) -> String
    ): List<T> {
        return when (ListModifyType.fromValue(modifyType)) {
            ListModifyType.FULL -> payload
            ListModifyType.ADD -> {
                // associateBy builds a LinkedHashMap that keeps the last item for a repeated key,
                // so existing order is preserved and duplicates already in current collapse on any
                // ADD.
                val map = current.associateBy(keyOf).toMutableMap()
                payload.forEach { item -> map[keyOf(item)] = item }
                map.values.toList()
            }
            ListModifyType.REMOVE -> {
                val removedKeys = payload.map(keyOf).toSet()
                current.filterNot { removedKeys.contains(keyOf(it)) }
            }
            ListModifyType.REPLACE -> {
                val updateMap = payload.associateBy(keyOf)
                // Only keys already present are updated, so the size and order of current never
                // change here.
                current.map { item -> updateMap[keyOf(item)] ?: item }
            }
            ListModifyType.NONE -> current
        }
    }

    private fun applyState(dict: Map<String, Any?>) {
        // Each dictionary updates the single property it names; dictionaries with no string
        // property, or with an unknown name, change nothing.
        when (dict["property"] as? String ?: return) {
            "reset" -> {
                // A reset puts every flow back to the value it had at construction.
                _seatList.value = emptyList()
                _canvas.value = LiveCanvas()
                _speakingUsers.value = LinkedHashMap()
                _avStatistics.value = emptyList()
                _seatMode.value = SeatMode.FREE
            }
            "seatList" -> {
                val incoming = mapToSeatInfoList(dict["seatList"])
                // A missing listModifyType falls back to FULL, the same default used for
                // avStatistics.
                val modifyType = (dict["listModifyType"] as? Number)?.toInt() ?: ListModifyType.FULL.value
                // Seat index is turned into a string to serve as the merge key.
                _seatList.value = applyListModify(_seatList.value, modifyType, incoming) { it.index.toString() }
            }
            "canvas" -> {
                (dict["canvas"] as? Map<*, *>)?.let { _canvas.value = mapToLiveCanvas(it) }
            }
            "speakingUsers" -> {
                // A payload that is not a map leaves the previous speakingUsers value in place.
                val incoming = dict["speakingUsers"] as? Map<*, *> ?: return
                // Keys become strings via toString and non-numeric levels become 0; for example
                // {"a": 12.7, "b": null} yields a to 12 and b to 0.
                _speakingUsers.value = incoming.entries.associate { entry ->
                    entry.key.toString() to ((entry.value as? Number)?.toInt() ?: 0)
                }.toMutableMap()
            }
            "avStatistics" -> {
                val incoming = mapToAVStatisticsList(dict["avStatistics"])
                // As with seatList, a missing listModifyType means the incoming list replaces the
                // old one entirely.
                val modifyType = (dict["listModifyType"] as? Number)?.toInt() ?: ListModifyType.FULL.value
                _avStatistics.value = applyListModify(_avStatistics.value, modifyType, incoming) { it.userID }
            }
            "seatMode" -> {
                // A missing or non-numeric seatMode falls back to FREE before parsing.
                val mode = (dict["seatMode"] as? Number)?.toInt() ?: SeatMode.FREE.value
                _seatMode.value = SeatMode.parse(mode)
            }
        }
    }

    /**
     * A null value is replaced by UNLOCK_ONLY's integer before parsing.
     */
    private fun intToDeviceControlPolicy(value: Int?): DeviceControlPolicy {
        return DeviceControlPolicy.parse(value ?: DeviceControlPolicy.UNLOCK_ONLY.value)
    }

    /**
     * A null value is replaced by OFF's integer before parsing, so an absent device status reads
     * as OFF.
     */
    private fun intToDeviceStatus(value: Int?): DeviceStatus {
        return DeviceStatus.parse(value ?: DeviceStatus.OFF.value)
    }

    /**
     * Missing or mistyped numbers become 0 and a missing userID an empty string; entries with an
     * empty userID then share one key when merged in applyListModify.
     */
    private fun mapToAVStatistics(dict: Map<*, *>?): AVStatistics? {
        if (dict == null) return null
        return AVStatistics(
            userID = dict["userID"] as? String ?: "",
            videoBitrate = (dict["videoBitrate"] as? Number)?.toInt() ?: 0,
            videoWidth = (dict["videoWidth"] as? Number)?.toInt() ?: 0,
            videoHeight = (dict["videoHeight"] as? Number)?.toInt() ?: 0,
            frameRate = (dict["frameRate"] as? Number)?.toInt() ?: 0,
            audioSampleRate = (dict["audioSampleRate"] as? Number)?.toInt() ?: 0,
            audioBitrate = (dict["audioBitrate"] as? Number)?.toInt() ?: 0
        )
    }

    /**
     * Input that is not a list gives an empty list, and elements that are not maps are skipped.
     */
    private fun mapToAVStatisticsList(raw: Any?): List<AVStatistics> {
        if (raw !is List<*>) return emptyList()
        return raw.mapNotNull { mapToAVStatistics(it as? Map<*, *>) }
    }

    /**
     * templateID falls back to 600 while w and h fall back to 0; a null map yields a default
     * LiveCanvas.
     */
    private fun mapToLiveCanvas(dict: Map<*, *>?): LiveCanvas {
        if (dict == null) return LiveCanvas()
        return LiveCanvas(
            w = (dict["w"] as? Number)?.toInt() ?: 0,
            h = (dict["h"] as? Number)?.toInt() ?: 0,
            templateID = (dict["templateID"] as? Number)?.toInt() ?: 600
        )
    }

    /**
     * Every missing or non-numeric coordinate, size or zorder becomes 0, and a null map yields a
     * default RegionInfo.
     */
    private fun mapToRegionInfo(dict: Map<*, *>?): RegionInfo {
        if (dict == null) return RegionInfo()
        return RegionInfo(
            x = (dict["x"] as? Number)?.toInt() ?: 0,
            y = (dict["y"] as? Number)?.toInt() ?: 0,
            w = (dict["w"] as? Number)?.toInt() ?: 0,
            h = (dict["h"] as? Number)?.toInt() ?: 0,
            zorder = (dict["zorder"] as? Number)?.toInt() ?: 0
        )
    }

    /**
     * index falls back to 0, so several malformed seats would all merge under key 0 in
     * applyListModify.
     */
    private fun mapToSeatInfo(dict: Map<*, *>?): SeatInfo? {
        if (dict == null) return null
        return SeatInfo(
            index = (dict["index"] as? Number)?.toInt() ?: 0,
            isLocked = dict["isLocked"] as? Boolean ?: false,
            userInfo = mapToSeatUserInfo(dict["userInfo"] as? Map<*, *>),
            region = mapToRegionInfo(dict["region"] as? Map<*, *>),
            isFeaturedHost = dict["isFeaturedHost"] as? Boolean ?: false
        )
    }

    /**
     * Input that is not a list gives an empty list, and elements that are not maps are skipped, so
     * under FULL a malformed payload clears the seat list.
     */
    private fun mapToSeatInfoList(raw: Any?): List<SeatInfo> {
        if (raw !is List<*>) return emptyList()
        return raw.mapNotNull { mapToSeatInfo(it as? Map<*, *>) }
    }

    /**
     * Both permissions default to true and both device statuses to OFF when absent; suspendStatus
     * is read from the key userSuspendStatus, and a missing role becomes GENERAL_USER.
     */
    private fun mapToSeatUserInfo(dict: Map<*, *>?): SeatUserInfo {
        if (dict == null) return SeatUserInfo()
        return SeatUserInfo(
            userID = dict["userID"] as? String ?: "",
            userName = dict["userName"] as? String ?: "",
            avatarURL = dict["avatarURL"] as? String ?: "",
            role = Role.parse((dict["role"] as? Number)?.toInt() ?: Role.GENERAL_USER.value),
            liveID = dict["liveID"] as? String ?: "",
            microphoneStatus = intToDeviceStatus((dict["microphoneStatus"] as? Number)?.toInt()),
            allowOpenMicrophone = dict["allowOpenMicrophone"] as? Boolean ?: true,
            cameraStatus = intToDeviceStatus((dict["cameraStatus"] as? Number)?.toInt()),
            allowOpenCamera = dict["allowOpenCamera"] as? Boolean ?: true,
            suspendStatus = SuspendStatus.parse((dict["userSuspendStatus"] as? Number)?.toInt() ?: SuspendStatus.NONE.value)
        )
    }
}
