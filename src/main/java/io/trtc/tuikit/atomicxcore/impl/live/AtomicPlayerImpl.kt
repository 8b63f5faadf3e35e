/*
 * Wraps an engine-side player module behind a Kotlin API: each call becomes an EngineBridge
 * invoke, named by a string key and tagged with the current live ID. The engine reports back on
 * two subscribed channels. Event JSON is parsed and passed to the registered PlayerListeners, and
 * state JSON updates the three StateFlows exposed through `state`. The live ID comes from
 * joinChannel, or from startPlay via resolveLiveID, and reaches the render view whether the view
 * is set before or after it. finalize unsubscribes both channels, destroys the module and removes
 * the stores for the current live ID.
 */
package io.trtc.tuikit.atomicxcore.impl.live

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.live.PlayerCode
import io.trtc.tuikit.atomicxcore.api.live.PlayerListener
import io.trtc.tuikit.atomicxcore.api.live.PlayerPlaybackStatus
import io.trtc.tuikit.atomicxcore.api.live.PlayerRenderRotation
import io.trtc.tuikit.atomicxcore.api.live.PlayerState
import io.trtc.tuikit.atomicxcore.api.live.PlayerStatistics
import io.trtc.tuikit.atomicxcore.api.live.SnapshotCallback
import io.trtc.tuikit.atomicxcore.api.view.AtomicLiveView
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
import io.trtc.tuikit.atomicxcore.engine.SubscriptionToken
import io.trtc.tuikit.atomicxcore.impl.common.ListenerDispatcher
import io.trtc.tuikit.atomicxcore.impl.common.StoreFactory
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

private const val EVENT_CHANNEL = "AtomicPlayer.event"
private const val STATE_CHANNEL = "AtomicPlayer.stateChanged"
private const val K_JOIN_CHANNEL = "AtomicPlayer.joinChannel"
private const val K_LEAVE_CHANNEL = "AtomicPlayer.leaveChannel"
private const val K_SET_RENDER_ROTATION = "AtomicPlayer.setRenderRotation"
private const val K_SET_VOLUME = "AtomicPlayer.setVolume"
private const val K_SNAPSHOT = "AtomicPlayer.snapshot"
private const val K_ENABLE_ADVANCED_FEATURE = "AtomicPlayer.enableAdvancedFeature"
private const val K_ENABLE_RECEIVE_SEI_MESSAGE = "AtomicPlayer.enableReceiveSeiMessage"
private const val K_START_PLAY = "AtomicPlayer.startPlay"
private const val K_STOP_PLAY = "AtomicPlayer.stopPlay"
private const val K_SWITCH_STREAM = "AtomicPlayer.switchStream"
private const val K_DESTROY_MODULE = "AtomicPlayer.destroyModule"
private const val LIVE_ID_KEY = "liveid="
private const val LIVE_KIT_SCHEME = "livekit://"

/**
 * Returns null for null, empty or malformed Base64, since decodeBase64Bytes gives an empty array
 * in each case; otherwise it returns BitmapFactory's result, which is null when the bytes are not
 * a decodable image.
 */
internal fun decodeBase64Image(b64: String?): Bitmap? {
    val bytes = decodeBase64Bytes(b64)
    if (bytes.isEmpty()) return null
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}

/**
 * Never throws on bad input: the IllegalArgumentException from Base64.decode becomes an empty
 * array, so callers cannot tell missing data from malformed data.
 */
internal fun decodeBase64Bytes(b64: String?): ByteArray {
    if (b64.isNullOrEmpty()) return ByteArray(0)
    return try {
        Base64.decode(b64, Base64.NO_WRAP)
    } catch (_: IllegalArgumentException) {
        ByteArray(0)
    }
}

internal fun resolveLiveID(url: String): String {
    if (!url.startsWith(LIVE_KIT_SCHEME)) return url
    val rest = url.substring(LIVE_KIT_SCHEME.length)
    // Guards the substring below, which would throw if rest were shorter than the key.
    if (rest.length < LIVE_ID_KEY.length) return url
    if (!rest.substring(0, LIVE_ID_KEY.length).equals(LIVE_ID_KEY, ignoreCase = true)) return url
    return rest.substring(LIVE_ID_KEY.length)
}

class AtomicPlayerImpl {

    // ===== State =====

    private val _playbackStatus = MutableStateFlow(PlayerPlaybackStatus.IDLE)
    private val _statistics = MutableStateFlow(PlayerStatistics())
    private val _totalViewerCount = MutableStateFlow(0)

    /**
     * Read-only views of the three flows; only onModuleStateChanged writes them.
     */
    val state = PlayerState(
        _playbackStatus.asStateFlow(),
        _statistics.asStateFlow(),
        _totalViewerCount.asStateFlow()
    )

    private val listenerDispatcher = ListenerDispatcher<PlayerListener>()
    /**
     * Stays empty until joinChannel or startPlay supplies a non-empty ID, and every invoke and
     * store removal uses whatever value it holds.
     */
    private var liveID: String = ""
    private var renderView: AtomicLiveView? = null

    private var eventToken: SubscriptionToken? = null
    private var stateToken: SubscriptionToken? = null

    init {
        ensureSubscribed()
    }

    /**
     * Safe to call repeatedly because each token is null-checked, and it subscribes again after
     * finalize clears the tokens. The WeakReference stops the bridge's stored closure from keeping
     * this player alive; once it is collected, callbacks do nothing.
     */
    private fun ensureSubscribed() {
        if (eventToken == null) {
            val weakSelf = WeakReference(this)
            eventToken = EngineBridge.subscribe("AtomicPlayer.event") { _, json ->
                weakSelf.get()?.onModuleEvent(json)
            }
        }
        if (stateToken == null) {
            val weakSelf = WeakReference(this)
            stateToken = EngineBridge.subscribe("AtomicPlayer.stateChanged") { _, json ->
                weakSelf.get()?.onModuleStateChanged(json)
            }
        }
    }

    // ===== Private helpers =====

    private fun mapToPlayerStatistics(dict: Map<*, *>?): PlayerStatistics {
        // A missing key or a non-numeric value becomes 0, and a null map gives default statistics.
        if (dict == null) return PlayerStatistics()
        return PlayerStatistics(
            (dict["videoWidth"] as? Number)?.toInt() ?: 0,
            (dict["videoHeight"] as? Number)?.toInt() ?: 0,
            (dict["videoFps"] as? Number)?.toInt() ?: 0,
            (dict["videoBitrate"] as? Number)?.toInt() ?: 0,
            (dict["audioBitrate"] as? Number)?.toInt() ?: 0
        )
    }

    // ===== Module Callbacks =====

    internal fun onModuleEvent(json: String) {
        // Unparsable JSON, a missing type and unknown types are all dropped without notice.
        val event = EngineBridge.parseJSON(json) ?: return
        val type = event["type"] as? String ?: return
        when (type) {
            "onPlayerError" -> {
                // A missing or non-numeric code is parsed as -1.
                val error = PlayerCode.parse((event["code"] as? Number)?.toInt() ?: -1)
                val msg = event["message"] as? String ?: ""
                listenerDispatcher.notify { playerError(error, msg) }
            }
            "onLiveEnded" -> {
                val reason = PlayerListener.EndedReason.parse((event["reason"] as? Number)?.toInt() ?: 0)
                listenerDispatcher.notify { liveEnded(reason) }
                // Listeners are notified before the stores for this live ID are removed, and
                // nothing is removed if no live ID was ever set.
                if (liveID.isNotEmpty()) {
                    StoreFactory.shared.removeStores(liveID)
                }
            }
            "onSeiReceived" -> {
                // Missing or bad data reaches listeners as an empty array, never null.
                val data = decodeBase64Bytes(event["data"] as? String)
                listenerDispatcher.notify { seiReceived(data) }
            }
            "onKickedOut" -> {
                val reason = PlayerListener.KickedOutReason.parse((event["reason"] as? Number)?.toInt() ?: 0)
                val msg = event["message"] as? String ?: ""
                listenerDispatcher.notify { kickedOut(reason, msg) }
            }
        }
    }

    /**
     * A known property with a missing value resets its flow to 0 or default statistics rather than
     * keeping the old value.
     */
    internal fun onModuleStateChanged(json: String) {
        val event = EngineBridge.parseJSON(json) ?: return
        val property = event["property"] as? String ?: return
        when (property) {
            "playbackStatus" -> {
                val value = (event["playbackStatus"] as? Number)?.toInt() ?: 0
                _playbackStatus.value = PlayerPlaybackStatus.parse(value)
            }
            "statistics" -> {
                val stats = event["statistics"] as? Map<*, *>
                _statistics.value = mapToPlayerStatistics(stats)
            }
            "totalViewerCount" -> {
                _totalViewerCount.value = (event["totalViewerCount"] as? Number)?.toInt() ?: 0
            }
        }
    }

    /**
     * An empty ID keeps the previous one. A non-livekit URL passed through resolveLiveID arrives
     * here whole and becomes the live ID.
     */
    private fun updateLiveID(newLiveID: String) {
        if (newLiveID.isEmpty()) return
        liveID = newLiveID
        renderView?.setLiveID(newLiveID)
    }

    // ===== APIs =====

    fun addListener(listener: PlayerListener?) { listenerDispatcher.addListener(listener) }
    fun removeListener(listener: PlayerListener?) { listenerDispatcher.removeListener(listener) }

    /**
     * Key and value go to the engine unchecked.
     */
    fun enableAdvancedFeature(key: String, value: Any) {
        EngineBridge.invoke(
            "AtomicPlayer.enableAdvancedFeature",
            mapOf(
                "key" to key,
                "value" to value
            ),
            liveID
        )
    }

    fun enableReceiveSeiMessage(enable: Boolean, payloadType: Int) {
        EngineBridge.invoke(
            "AtomicPlayer.enableReceiveSeiMessage",
            mapOf(
                "enable" to enable,
                "payloadType" to payloadType
            ),
            liveID
        )
    }

    /**
     * Tokens are nulled so that a later joinChannel or startPlay subscribes again. The destroy
     * call and the store removal both use the live ID held at this point.
     */
    fun finalize() {
        eventToken?.let { EngineBridge.unsubscribe(it) }
        eventToken = null
        stateToken?.let { EngineBridge.unsubscribe(it) }
        stateToken = null
        EngineBridge.invoke("AtomicPlayer.destroyModule", emptyMap(), liveID)
        StoreFactory.shared.removeStores(liveID)
    }

    /**
     * The parameter shadows the field, so the invoke is tagged with the passed ID even when it is
     * empty and updateLiveID has kept the old one.
     */
    fun joinChannel(liveID: String, completion: CompletionHandler?) {
        ensureSubscribed()
        updateLiveID(liveID)
        EngineBridge.invokeWithCompletion(
            "AtomicPlayer.joinChannel",
            mapOf("liveID" to liveID),
            completion,
            liveID
        )
    }

    /**
     * Leaves liveID, the view and both subscriptions in place; only the stores for the ID are
     * removed.
     */
    fun leaveChannel() {
        EngineBridge.invoke("AtomicPlayer.leaveChannel", emptyMap(), liveID)
        StoreFactory.shared.removeStores(liveID)
    }

    fun setRenderRotation(rotation: PlayerRenderRotation) {
        EngineBridge.invoke(
            "AtomicPlayer.setRenderRotation",
            mapOf("rotation" to rotation.value),
            liveID
        )
    }

    /**
     * The view is kept so that a later updateLiveID reaches it, and it gets the ID at once if one
     * is already known.
     */
    fun setView(view: AtomicLiveView) {
        this.renderView = view
        if (liveID.isEmpty()) {
            return
        }
        view.setLiveID(liveID)
    }

    fun setVolume(volume: Int) {
        EngineBridge.invoke(
            "AtomicPlayer.setVolume",
            mapOf("volume" to volume),
            liveID
        )
    }

    /**
     * Without a callback the snapshot is sent and no result is read.
     */
    fun snapshot(callback: SnapshotCallback?) {
        if (callback == null) {
            EngineBridge.invoke("AtomicPlayer.snapshot", emptyMap(), liveID)
            return
        }
        EngineBridge.invokeWithResultHandler(
            "AtomicPlayer.snapshot",
            emptyMap(),
            liveID
        ) { code, _, data ->
            val bitmap = if (code == 0 && data != null) {
                decodeBase64Image(data)
            } else {
                null
            }
            callback.onResult(bitmap)
        }
    }

    /**
     * The live ID is resolved and stored before the invoke, so the invoke and the view both use
     * the new ID.
     */
    fun startPlay(url: String) {
        ensureSubscribed()
        updateLiveID(resolveLiveID(url))
        EngineBridge.invoke(
            "AtomicPlayer.startPlay",
            mapOf("url" to url),
            liveID
        )
    }

    fun stopPlay() {
        EngineBridge.invoke("AtomicPlayer.stopPlay", emptyMap(), liveID)
    }

    /**
     * Unlike startPlay, the URL is not resolved, so liveID and the view keep the previous ID.
     */
    fun switchStream(url: String, completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion(
            "AtomicPlayer.switchStream",
            mapOf("url" to url),
            completion,
            liveID
        )
    }
}
