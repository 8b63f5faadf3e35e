/*
 * Keeps a single call store in step with a call engine reached only through EngineBridge, using
 * string-named commands and JSON payloads. Engine pushes on the state channel are decoded into the
 * private MutableStateFlows that observerState exposes. Engine pushes on the event channel are
 * forwarded to registered CallListener instances. Call commands turn their arguments into plain
 * maps and pass the engine's completion straight back to the caller. The recent-call query and
 * delete also rewrite the local recent-call set, but only when the engine reports code 0.
 */
package io.trtc.tuikit.atomicxcore.impl.call

import com.google.gson.reflect.TypeToken
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.ExperimentalAPICallback
import io.trtc.tuikit.atomicxcore.api.call.CallDirection
import io.trtc.tuikit.atomicxcore.api.call.CallEndReason
import io.trtc.tuikit.atomicxcore.api.call.CallInfo
import io.trtc.tuikit.atomicxcore.api.call.CallListener
import io.trtc.tuikit.atomicxcore.api.call.CallMediaType
import io.trtc.tuikit.atomicxcore.api.call.CallParams
import io.trtc.tuikit.atomicxcore.api.call.CallParticipantInfo
import io.trtc.tuikit.atomicxcore.api.call.CallParticipantStatus
import io.trtc.tuikit.atomicxcore.api.call.CallState
import io.trtc.tuikit.atomicxcore.api.call.CallStore
import io.trtc.tuikit.atomicxcore.api.device.NetworkQuality
import io.trtc.tuikit.atomicxcore.api.login.LoginStore
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
import io.trtc.tuikit.atomicxcore.engine.SubscriptionToken
import io.trtc.tuikit.atomicxcore.impl.common.ListenerDispatcher
import io.trtc.tuikit.atomicxcore.impl.common.StoreFactory
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.Locale

private const val kCreateModule = "CallModule.createModule"

/**
 * The constructor is private and the only instance is `shared`, so the engine subscriptions in
 * init are registered exactly once per process.
 */
internal class CallStoreImpl private constructor() : CallStore() {
    companion object {
        val shared = CallStoreImpl()

        private object Constants {
            const val CALL_STATE_CHANGED = "CallModule.stateChanged"
            const val CALL_EVENT = "CallModule.event"
            const val CALL_CALLS = "CallModule.calls"
            const val CALL_INVITE = "CallModule.invite"
            const val CALL_JOIN = "CallModule.join"
            const val CALL_ACCEPT = "CallModule.accept"
            const val CALL_REJECT = "CallModule.reject"
            const val CALL_HANGUP = "CallModule.hangup"
            const val CALL_QUERY_RECENT_CALLS = "CallModule.queryRecentCalls"
            const val CALL_DELETE_RECENT_CALLS = "CallModule.deleteRecentCalls"
            const val CALL_EXPERIMENTAL_API = "CallModule.callExperimentalAPI"
        }
    }

    // region Observable State

    private val _activeCall = MutableStateFlow<CallInfo>(CallInfo())
    /**
     * A LinkedHashSet keeps the engine's order and collapses elements that compare equal. It is
     * only ever replaced by a new set, never changed in place, so each change emits a new value.
     */
    private val _recentCalls = MutableStateFlow<LinkedHashSet<CallInfo>>(LinkedHashSet())
    private val _cursor = MutableStateFlow("")
    private val _selfInfo = MutableStateFlow<CallParticipantInfo>(CallParticipantInfo())
    private val _allParticipants = MutableStateFlow<LinkedHashSet<CallParticipantInfo>>(LinkedHashSet())
    /**
     * Speaker volumes and network qualities are rebuilt from scratch on each state push that
     * carries them, so users missing from a push drop out of the map.
     */
    private val _speakerVolumes = MutableStateFlow<Map<String, Int>>(mutableMapOf())
    private val _networkQualities = MutableStateFlow<Map<String, NetworkQuality>>(mutableMapOf())

    // endregion

    override val observerState: CallState = CallState(
        _activeCall,
        _recentCalls,
        _cursor,
        _selfInfo,
        _allParticipants,
        _speakerVolumes,
        _networkQualities
    )

    /**
     * Holds the CallListener instances that handleCallEvent notifies; add and remove go straight
     * to it.
     */
    private val listeners = ListenerDispatcher<CallListener>()

    /**
     * Handlers subscribe before the module is created, so state or events the engine emits during
     * creation already have a receiver. The creation call passes no completion, so its result is
     * not observed.
     */
    init {
        registerEventHandlers()
        EngineBridge.invokeWithCompletion("CallModule.createModule", emptyMap(), null)
    }

    // region Event Dispatch

    private fun registerEventHandlers() {
        EngineBridge.subscribe(Constants.CALL_STATE_CHANGED) { _, data ->
            handleStateChanged(data)
        }
        EngineBridge.subscribe(Constants.CALL_EVENT) { _, data ->
            handleCallEvent(data)
        }
    }

    /**
     * Every top-level key is optional. A key that is absent or has the wrong type leaves its flow
     * untouched, and JSON that cannot be parsed is dropped entirely. Items in allParticipants that
     * are not objects are skipped rather than failing the whole list.
     */
    private fun handleStateChanged(jsonData: String) {
        val data = EngineBridge.parseJSON(jsonData) ?: return

        (data["callInfo"] as? Map<*, *>)?.let { decodeCallInfo(it) }?.let { _activeCall.value = it }

        (data["selfInfo"] as? Map<*, *>)?.let { decodeParticipantInfo(it) }?.let { _selfInfo.value = it }

        (data["allParticipants"] as? List<*>)?.let { list ->
            _allParticipants.value = list.mapNotNull { item ->
                (item as? Map<*, *>)?.let { decodeParticipantInfo(it) }
            }.toCollection(LinkedHashSet())
        }

        (data["speakerVolumes"] as? Map<*, *>)?.let { raw ->
            val volumeMap = mutableMapOf<String, Int>()
            // Entries with a non-string key or a non-numeric value are skipped, so {"u1": 55.0,
            // "u2": "x"} becomes {"u1": 55}.
            for ((k, v) in raw) {
                val key = k as? String ?: continue
                decodeInt(v)?.let { volumeMap[key] = it }
            }
            _speakerVolumes.value = volumeMap
        }

        (data["networkQualities"] as? Map<*, *>)?.let { raw ->
            val qualityMap = mutableMapOf<String, NetworkQuality>()
            for ((k, v) in raw) {
                val key = k as? String ?: continue
                // A numeric value that matches no NetworkQuality becomes UNKNOWN instead of being
                // dropped; only non-numeric values are skipped.
                decodeInt(v)?.let { qualityMap[key] = decodeNetworkQuality(it) }
            }
            _networkQualities.value = qualityMap
        }
    }

    /**
     * An event without a string "type" is ignored, and unknown types fall through the when with no
     * effect. The other fields default to empty strings or code 0, so a listener may receive an
     * empty callId.
     */
    private fun handleCallEvent(jsonData: String) {
        val data = EngineBridge.parseJSON(jsonData) ?: return
        val eventType = data["type"] as? String ?: return

        val callId = data["callId"] as? String ?: ""
        // A missing mediaType becomes 0, which decodeMediaType turns into Audio unless 0 is
        // Video's value.
        val mediaType = decodeMediaType(decodeInt(data["mediaType"]) ?: 0)
        val fromUser = data["userId"] as? String ?: ""
        val endReason = decodeEndReason(decodeInt(data["reason"]) ?: 0)
        val userData = data["userData"] as? String ?: ""

        when (eventType) {
            "onCallStarted" -> {
                listeners.notify { onCallStarted(callId, mediaType) }
            }
            "onCallReceived" -> {
                listeners.notify { onCallReceived(callId, mediaType, userData) }
            }
            "onCallEnded" -> {
                // Stores tied to this callId are removed before listeners hear onCallEnded, so a
                // listener that looks them up will not find them.
                StoreFactory.shared.removeStores(callId)
                listeners.notify { onCallEnded(callId, mediaType, endReason, fromUser) }
            }
        }
    }

    // endregion

    override fun addListener(listener: CallListener) { listeners.addListener(listener) }
    override fun removeListener(listener: CallListener) { listeners.removeListener(listener) }

    override fun calls(
        participantIds: List<String>,
        mediaType: CallMediaType,
        params: CallParams?,
        completion: CompletionHandler?
    ) {
        // A null params, or null fields within it, fall back to defaults: empty strings, a timeout
        // of 30, a non-ephemeral call and record policy 0. Push title and description are always
        // filled in by the resolvers.
        val paramsMap = mapOf(
            "roomId" to (params?.roomId ?: ""),
            "timeout" to (params?.timeout ?: 30),
            "userData" to (params?.userData ?: ""),
            "chatGroupId" to (params?.chatGroupId ?: ""),
            "isEphemeralCall" to (params?.isEphemeralCall ?: false),
            "cloudRecordPolicy" to (params?.cloudRecordPolicy?.value ?: 0),
            "offlinePushTitle" to resolveOfflinePushTitle(params),
            "offlinePushDesc" to resolveOfflinePushDesc(params)
        )

        val input = mapOf(
            "participantIds" to participantIds,
            "mediaType" to mediaType.value,
            "params" to paramsMap
        )

        EngineBridge.invokeWithCompletion(
            Constants.CALL_CALLS,
            input,
            completion
        )
    }

    /**
     * Builds the same params map as calls, but the input has no mediaType, so the engine decides
     * the media of the invited call.
     */
    override fun invite(participantIds: List<String>, params: CallParams?, completion: CompletionHandler?) {
        val paramsMap = mapOf(
            "roomId" to (params?.roomId ?: ""),
            "timeout" to (params?.timeout ?: 30),
            "userData" to (params?.userData ?: ""),
            "chatGroupId" to (params?.chatGroupId ?: ""),
            "isEphemeralCall" to (params?.isEphemeralCall ?: false),
            "cloudRecordPolicy" to (params?.cloudRecordPolicy?.value ?: 0),
            "offlinePushTitle" to resolveOfflinePushTitle(params),
            "offlinePushDesc" to resolveOfflinePushDesc(params)
        )

        val input = mapOf(
            "participantIds" to participantIds,
            "params" to paramsMap
        )

        EngineBridge.invokeWithCompletion(
            Constants.CALL_INVITE,
            input,
            completion
        )
    }

    override fun join(callId: String, completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion(Constants.CALL_JOIN, mapOf("callId" to callId), completion)
    }

    override fun accept(completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion(Constants.CALL_ACCEPT, emptyMap(), completion)
    }

    override fun reject(completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion(Constants.CALL_REJECT, emptyMap(), completion)
    }

    override fun hangup(completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion(Constants.CALL_HANGUP, emptyMap(), completion)
    }

    /**
     * The cursor string is parsed as an integer and sent as resultType, so "2" sends 2 while "" or
     * "abc" send 0. On success the whole recent-call set is replaced, not appended to, and _cursor
     * is left as it is.
     */
    override fun queryRecentCalls(cursor: String, count: Int, completion: CompletionHandler?) {
        val resultType = cursor.toIntOrNull() ?: 0
        EngineBridge.invokeWithResultHandler(
            Constants.CALL_QUERY_RECENT_CALLS,
            mapOf("resultType" to resultType, "count" to count)
        ) { code, message, data ->
            if (code == 0) {
                val calls = decodeRecentCalls(data)
                _recentCalls.value = LinkedHashSet(calls)
                completion?.onSuccess()
            } else completion?.onFailure(code, message)
        }
    }

    override fun deleteRecentCalls(callIdList: List<String>, completion: CompletionHandler?) {
        EngineBridge.invokeWithResultHandler(
            Constants.CALL_DELETE_RECENT_CALLS,
            mapOf("callIdList" to callIdList)
        ) { code, message, _ ->
            if (code == 0) {
                // An empty id list clears the whole local set. Otherwise only the matching ids are
                // removed, so {a, b, c} with [b] becomes {a, c}. The local set changes only after
                // the engine reports code 0.
                if (callIdList.isEmpty()) {
                    _recentCalls.value = LinkedHashSet()
                } else {
                    _recentCalls.value = LinkedHashSet(_recentCalls.value.filter { it.callId !in callIdList })
                }
                completion?.onSuccess()
            } else completion?.onFailure(code, message)
        }
    }

    /**
     * Sends without a completion, so success and failure are not reported back.
     */
    override fun callExperimentalAPI(jsonStr: String) {
        EngineBridge.invoke(Constants.CALL_EXPERIMENTAL_API, mapOf("jsonStr" to jsonStr))
    }

    override fun callExperimentalAPI(jsonStr: String, completion: ExperimentalAPICallback?) {
        // If the JSON cannot be parsed or has no string "api", the method returns without calling
        // the completion at all. The named api is sent to the engine as the command name, and a
        // missing or non-object "params" becomes an empty map.
        val parsed = EngineBridge.parseJSON(jsonStr) ?: return
        val api = parsed["api"] as? String ?: return
        @Suppress("UNCHECKED_CAST")
        val params = parsed["params"] as? Map<String, Any?> ?: emptyMap()
        EngineBridge.invokeWithResultHandler(api, params) { code, message, data ->
            completion?.onResult(code, message, data ?: "")
        }
    }

    /**
     * The returned token is what unsubscribeExperimentalEvent needs to stop delivery; the callback
     * receives the same two strings the bridge delivers.
     */
    override fun subscribeExperimentalEvent(event: String, callback: (String, String) -> Unit): SubscriptionToken {
        return EngineBridge.subscribe(event) { id, data ->
            callback(id, data)
        }
    }

    override fun unsubscribeExperimentalEvent(token: SubscriptionToken) {
        EngineBridge.unsubscribe(token)
    }

    // region JSON Decoding Helpers

    private fun decodeInt(any: Any?): Int? {
        // Parsed JSON numbers may arrive as Double, so these are cut toward zero (2.9 becomes 2).
        // Strings are not parsed, so "5" yields null.
        if (any == null) return null
        return when (any) {
            is Int -> any
            is Double -> any.toInt()
            is Number -> any.toInt()
            else -> null
        }
    }

    /**
     * Unlike decodeInt, a missing or non-numeric value yields 0 instead of null.
     */
    private fun decodeLong(any: Any?): Long {
        if (any == null) return 0L
        return when (any) {
            is Long -> any
            is Int -> any.toLong()
            is Double -> any.toLong()
            is Number -> any.toLong()
            else -> 0L
        }
    }

    /**
     * Every value other than Video's, including unknown codes, maps to Audio.
     */
    private fun decodeMediaType(value: Int): CallMediaType {
        return when (value) {
            CallMediaType.Video.value -> CallMediaType.Video
            else -> CallMediaType.Audio
        }
    }

    private fun decodeEndReason(value: Int): CallEndReason {
        // Codes that match no entry become Unknown. decodeNetworkQuality and
        // decodeParticipantStatus follow the same lookup-with-fallback pattern.
        return CallEndReason.entries.find { it.value == value } ?: CallEndReason.Unknown
    }

    private fun decodeNetworkQuality(value: Int): NetworkQuality {
        return NetworkQuality.entries.find { it.value == value } ?: NetworkQuality.UNKNOWN
    }

    private fun decodeParticipantStatus(value: Int): CallParticipantStatus {
        return CallParticipantStatus.entries.find { it.value == value } ?: CallParticipantStatus.None
    }

    /**
     * Reads the key "avatarUrl" from the state payload. Missing fields become empty strings,
     * false, or the status for code 0.
     */
    private fun decodeParticipantInfo(map: Map<*, *>): CallParticipantInfo {
        return CallParticipantInfo(
            id = map["id"] as? String ?: "",
            name = map["name"] as? String ?: "",
            avatarURL = map["avatarUrl"] as? String ?: "",
            status = decodeParticipantStatus(decodeInt(map["status"]) ?: 0),
            isCameraOpened = map["isCameraOpened"] as? Boolean ?: false,
            isMicrophoneOpened = map["isMicrophoneOpened"] as? Boolean ?: false
        )
    }

    private fun decodeStringSet(value: Any?): LinkedHashSet<String> {
        val list = value as? List<*> ?: return LinkedHashSet()
        return LinkedHashSet(list.mapNotNull { it as? String })
    }

    private fun decodeCallInfo(map: Map<*, *>): CallInfo {
        // The state payload nests the room id in an object and only its "strRoomId" string is
        // read, so a room given any other way yields "". The keys inviter, inviteeList and groupId
        // map to callerId, calledIdList and chatGroupId.
        val roomIdMap = map["roomId"] as? Map<*, *>
        return CallInfo(
            callId = map["callId"] as? String ?: "",
            roomId = roomIdMap?.get("strRoomId") as? String ?: "",
            callerId = map["inviter"] as? String ?: "",
            calledIdList = decodeStringSet(map["inviteeList"]),
            chatGroupId = map["groupId"] as? String ?: "",
            mediaType = decodeMediaType(decodeInt(map["mediaType"]) ?: 0),
            startTime = decodeLong(map["startTime"]),
            duration = decodeLong(map["duration"])
        )
    }

    @Suppress("UNCHECKED_CAST")
    private fun decodeRecentCalls(jsonString: String?): List<CallInfo> {
        if (jsonString.isNullOrEmpty()) return emptyList()
        // A null or empty string, or a parse that returns null, yields an empty list rather than
        // an error.
        val list = EngineBridge.fromJson(jsonString, object : TypeToken<List<Map<String, Any?>>>() {}) ?: return emptyList()
        return list.map { decodeRecordRow(it) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun decodeRecordRow(map: Map<String, Any?>): CallInfo {
        // In a recent-call row the invitee list is itself a JSON array encoded as a string, so it
        // needs a second parse.
        val inviteeListJson = map["invitee_list"] as? String
        val calledIdList: List<String> = if (!inviteeListJson.isNullOrEmpty()) {
            EngineBridge.fromJson(inviteeListJson, object : TypeToken<List<String>>() {}) ?: emptyList()
        } else {
            emptyList()
        }

        val startTimeMs = decodeLong(map["start_time"])
        val endTimeMs = decodeLong(map["end_time"])
        // The duration is the end minus start difference divided by 1000 and truncated. For
        // example, start 1000000 and end 1065500 give 65. If either value is zero or missing, or
        // end is not after start, the duration is 0.
        val duration = if (endTimeMs > 0 && startTimeMs > 0 && endTimeMs > startTimeMs) {
            (endTimeMs - startTimeMs) / 1000
        } else {
            0L
        }

        // Accepts a string or numeric room_id. A number is stringified as the parser gave it, so a
        // Double prints with a trailing ".0".
        val roomId = when (val rawRoom = map["room_id"]) {
            is String -> rawRoom
            is Number -> rawRoom.toString()
            else -> ""
        }

        // The call_result column decides callDirection; a missing value or an unknown code gives
        // CallDirection.Unknown.
        val callDirectionValue = decodeInt(map["call_result"]) ?: 0
        val callDirection = CallDirection.entries.find { it.value == callDirectionValue } ?: CallDirection.Unknown

        val mediaTypeValue = decodeInt(map["media_type"])
        // Unlike decodeMediaType, an unrecognised or missing value gives null rather than
        // defaulting to Audio.
        val mediaType: CallMediaType? = when (mediaTypeValue) {
            CallMediaType.Audio.value -> CallMediaType.Audio
            CallMediaType.Video.value -> CallMediaType.Video
            else -> null
        }

        return CallInfo(
            callId = map["call_id"] as? String ?: "",
            roomId = roomId,
            callerId = map["inviter"] as? String ?: "",
            calledIdList = LinkedHashSet(calledIdList),
            chatGroupId = map["chat_group_id"] as? String ?: "",
            mediaType = mediaType,
            callDirection = callDirection,
            startTime = startTimeMs,
            duration = duration
        )
    }

    /**
     * Resolve offline push title with priority: explicit param > nickname > userID.
     */
    private fun resolveOfflinePushTitle(params: CallParams?): String {
        // Empty strings count as absent at each step, so an empty title in params falls through.
        // With no params and no logged-in profile, the result is "".
        val fromParams = params?.offlinePushTitle ?: ""
        if (fromParams.isNotEmpty()) {
            return fromParams
        }
        val userProfile = LoginStore.shared.loginState.loginUserInfo.value
        val nickName = userProfile?.nickname ?: ""
        if (nickName.isNotEmpty()) {
            return nickName
        }
        return userProfile?.userID ?: ""
    }

    /**
     * Resolve offline push description with priority: explicit param > default template.
     */
    private fun resolveOfflinePushDesc(params: CallParams?): String {
        val fromParams = params?.offlinePushDescription ?: ""
        if (fromParams.isNotEmpty()) {
            return fromParams
        }
        // Only the language code is checked, so any Chinese region gets the Chinese text and every
        // other locale gets English.
        val isChinese = Locale.getDefault().language == "zh"
        return if (isChinese) "您有新的来电" else "You have a new call."
    }

    // endregion
}
