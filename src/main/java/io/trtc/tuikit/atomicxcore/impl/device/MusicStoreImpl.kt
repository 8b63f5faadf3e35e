/*
 * Mirrors one live session's music playback state into read-only flows and forwards playback
 * commands to the engine through string-keyed EngineBridge channels. On construction the store
 * subscribes to an event channel and a state channel, then pulls a snapshot with a query, and both
 * the subscription and the query feed the same property applier. Only startPlay passes a
 * completion handler; every other command sends null and returns at once. Play-completed and
 * play-error events fan out to registered listeners.
 */
package io.trtc.tuikit.atomicxcore.impl.device

import com.google.gson.reflect.TypeToken
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.device.AudioMusicParam
import io.trtc.tuikit.atomicxcore.api.device.MusicListener
import io.trtc.tuikit.atomicxcore.api.device.MusicPlayStatus
import io.trtc.tuikit.atomicxcore.api.device.MusicState
import io.trtc.tuikit.atomicxcore.api.device.MusicStore
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
import io.trtc.tuikit.atomicxcore.impl.common.ListenerDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val eventChannel = "MusicModule.event"
private const val stateChannel = "MusicModule.stateChanged"
private const val kStartPlay = "MusicModule.startPlay"
private const val kPausePlay = "MusicModule.pausePlay"
private const val kResumePlay = "MusicModule.resumePlay"
private const val kStopPlay = "MusicModule.stopPlay"
private const val kSeek = "MusicModule.seek"
private const val kSetPitch = "MusicModule.setPitch"
private const val kSetMusicVolume = "MusicModule.setMusicVolume"
private const val kQueryState = "MusicModule.queryState"

class MusicStoreImpl(private val liveID: String) : MusicStore() {

    private val _playURL = MutableStateFlow<String?>(null)
    private val _playStatus = MutableStateFlow(MusicPlayStatus.IDLE)
    private val _playProgress = MutableStateFlow(0)
    private val _totalDuration = MutableStateFlow(0)
    /**
     * Sixty is the starting volume, and applyState restores it on reset or when a musicVolume
     * update carries no number.
     */
    private val _musicVolume = MutableStateFlow(60)

    override val musicState: MusicState = MusicState(
        playURL = _playURL.asStateFlow(),
        playStatus = _playStatus.asStateFlow(),
        playProgress = _playProgress.asStateFlow(),
        totalDuration = _totalDuration.asStateFlow(),
        musicVolume = _musicVolume.asStateFlow(),
    )

    private val listeners = ListenerDispatcher<MusicListener>()

    init {
        // Subscribing before the query means state changes posted while the snapshot is being
        // taken still reach applyState.
        EngineBridge.subscribeWeakly(eventChannel, this, MusicStoreImpl::onModuleEvent)
        EngineBridge.subscribeWeakly(stateChannel, this, MusicStoreImpl::onModuleStateChanged)
        queryState()
    }

    /**
     * Each dict names one property under "property"; a missing or non-string name returns with no
     * change, and unknown names are ignored. Values go through Number.toInt, so a JSON 42.0
     * becomes 42. A missing value falls back to its default, so {"property":"musicVolume"} with no
     * volume sets 60.
     */
    private fun applyState(dict: Map<String, Any?>) {
        when (dict["property"] as? String ?: return) {
            "reset" -> {
                _playURL.value = null
                _playStatus.value = MusicPlayStatus.IDLE
                _playProgress.value = 0
                _totalDuration.value = 0
                _musicVolume.value = 60
            }
            "playURL" -> _playURL.value = dict["playURL"] as? String
            "playStatus" -> _playStatus.value = MusicPlayStatus.parse((dict["playStatus"] as? Number)?.toInt() ?: 0)
            "playProgress" -> _playProgress.value = (dict["playProgress"] as? Number)?.toInt() ?: 0
            "totalDuration" -> _totalDuration.value = (dict["totalDuration"] as? Number)?.toInt() ?: 0
            "musicVolume" -> _musicVolume.value = (dict["musicVolume"] as? Number)?.toInt() ?: 60
        }
    }

    /**
     * Events with no string "type" are dropped, and other types are ignored. A missing URL is
     * reported as "" and a missing error code as 0.
     */
    private fun onModuleEvent(id: String, json: String) {
        val dict = EngineBridge.parseJSON(json) ?: return
        val type = dict["type"] as? String ?: return
        when (type) {
            "onPlayCompleted" -> {
                val url = dict["playURL"] as? String ?: ""
                listeners.notify { onPlayCompleted(url) }
            }
            "onPlayError" -> {
                val url = dict["playURL"] as? String ?: ""
                val code = (dict["code"] as? Number)?.toInt() ?: 0
                listeners.notify { onPlayError(url, code) }
            }
        }
    }

    private fun onModuleStateChanged(id: String, json: String) {
        val dict = EngineBridge.parseJSON(json) ?: return
        applyState(dict)
    }

    /**
     * The query returns a JSON list of property dicts, applied in list order. A "reset" entry
     * first restores defaults, and later entries in the same list then overwrite them. If the
     * query or the parse yields null, the flows keep their initial values.
     */
    private fun queryState() {
        val json = EngineBridge.query(kQueryState, emptyMap(), liveID) ?: return
        val list = EngineBridge.fromJson(json, object : TypeToken<List<Map<String, Any?>>>() {}) ?: return
        list.forEach(::applyState)
    }

    override fun addMusicListener(listener: MusicListener) {
        listeners.addListener(listener)
    }

    /**
     * Only the path is set; the other AudioMusicParam fields keep their defaults.
     */
    override fun startPlay(url: String, completion: CompletionHandler?) {
        startPlay(
            AudioMusicParam(path = url),
            completion,
        )
    }

    override fun pausePlay() {
        // The status flows do not change here; they change only when a state message arrives on
        // stateChannel.
        EngineBridge.invokeWithCompletion(kPausePlay, emptyMap(), null, liveID)
    }

    override fun removeMusicListener(listener: MusicListener) {
        listeners.removeListener(listener)
    }

    override fun resumePlay() {
        EngineBridge.invokeWithCompletion(kResumePlay, emptyMap(), null, liveID)
    }

    override fun seek(ms: Int) {
        EngineBridge.invokeWithCompletion(kSeek, mapOf("ms" to ms), null, liveID)
    }

    override fun setMusicVolume(volume: Int) {
        EngineBridge.invokeWithCompletion(kSetMusicVolume, mapOf("volume" to volume), null, liveID)
    }

    override fun setPitch(pitch: Double) {
        EngineBridge.invokeWithCompletion(kSetPitch, mapOf("pitch" to pitch), null, liveID)
    }

    override fun startPlay(param: AudioMusicParam, completion: CompletionHandler?) {
        // A null path is sent as an empty string, while id and loopCount are passed through
        // unchanged.
        val params = mapOf(
            "id" to param.id,
            "path" to (param.path ?: ""),
            "loopCount" to param.loopCount,
        )
        EngineBridge.invokeWithCompletion(kStartPlay, params, completion, liveID)
    }

    override fun stopPlay() {
        EngineBridge.invokeWithCompletion(kStopPlay, emptyMap(), null, liveID)
    }
}
