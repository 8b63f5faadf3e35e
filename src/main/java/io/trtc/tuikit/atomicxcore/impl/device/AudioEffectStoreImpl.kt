/*
 * A singleton store that mirrors the engine's audio effect settings (voice changer, reverb,
 * ear-monitor switch and volume) as read-only state flows. The setters never write to the flows.
 * Each one sends a named call through EngineBridge with a small argument map. The flows change
 * only when the engine publishes on the state channel that init subscribes to. Every notification
 * names one "property", which picks the flow to update, so the state shows the values the engine
 * reports rather than the values that were requested.
 */
package io.trtc.tuikit.atomicxcore.impl.device

import io.trtc.tuikit.atomicxcore.api.device.AudioChangerType
import io.trtc.tuikit.atomicxcore.api.device.AudioEffectState
import io.trtc.tuikit.atomicxcore.api.device.AudioEffectStore
import io.trtc.tuikit.atomicxcore.api.device.AudioReverbType
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val kSetAudioChangerType = "AudioEffectModule.setAudioChangerType"

private const val kSetAudioReverbType = "AudioEffectModule.setAudioReverbType"

private const val kSetVoiceEarMonitorEnable = "AudioEffectModule.setVoiceEarMonitorEnable"

private const val kSetVoiceEarMonitorVolume = "AudioEffectModule.setVoiceEarMonitorVolume"

private const val kReset = "AudioEffectModule.reset"

private const val stateChannel = "AudioEffectModule.stateChanged"

class AudioEffectStoreImpl private constructor() : AudioEffectStore() {

    companion object {
        /**
         * This is an eager singleton. The private constructor keeps it the only instance, so this
         * class subscribes to the state channel just once.
         */
        val shared = AudioEffectStoreImpl()
    }

    private val _audioChangerType = MutableStateFlow(AudioChangerType.NONE)
    private val _audioReverbType = MutableStateFlow(AudioReverbType.NONE)
    private val _isEarMonitorOpened = MutableStateFlow(false)
    /**
     * These defaults show until the first notification arrives. The volume starts at 100, the same
     * fallback used when a volume notification has no numeric value.
     */
    private val _earMonitorVolume = MutableStateFlow(100)

    override val audioEffectState = AudioEffectState(
        audioChangerType = _audioChangerType.asStateFlow(),
        audioReverbType = _audioReverbType.asStateFlow(),
        isEarMonitorOpened = _isEarMonitorOpened.asStateFlow(),
        earMonitorVolume = _earMonitorVolume.asStateFlow(),
    )

    init {
        // Subscribing in init means the flows track engine changes from the moment shared is first
        // used. The id argument of the callback is ignored.
        EngineBridge.subscribe(stateChannel, ::onModuleStateChanged)
    }

    private fun onModuleStateChanged(id: String, json: String) {
        // JSON that cannot be parsed, or a notification without a string property, is dropped and
        // every flow stays unchanged. An unknown property name matches no branch.
        val map = EngineBridge.parseJSON(json) ?: return
        val property = map["property"] as? String ?: return
        // Numeric codes map back to enum entries by their value field. For example,
        // audioChangerType 3 selects the entry whose value is 3. A code with no match, or a
        // missing or non-numeric field, sets NONE instead of keeping the old value.
        when (property) {
            "audioChangerType" -> _audioChangerType.value = (map["audioChangerType"] as? Number)?.let { n -> AudioChangerType.entries.firstOrNull { it.value == n.toInt() } } ?: AudioChangerType.NONE
            "audioReverbType" -> _audioReverbType.value = (map["audioReverbType"] as? Number)?.let { n -> AudioReverbType.entries.firstOrNull { it.value == n.toInt() } } ?: AudioReverbType.NONE
            "isEarMonitorOpened" -> _isEarMonitorOpened.value = (map["isEarMonitorOpened"] as? Boolean) ?: false
            "earMonitorVolume" -> _earMonitorVolume.value = (map["earMonitorVolume"] as? Number)?.toInt() ?: 100
        }
    }

    override fun setAudioChangerType(type: AudioChangerType) {
        // This sends the enum's numeric value under "type". The flow updates only once the engine
        // reports the change back.
        EngineBridge.invoke(kSetAudioChangerType, mapOf("type" to type.value))
    }

    override fun setAudioReverbType(type: AudioReverbType) {
        EngineBridge.invoke(kSetAudioReverbType, mapOf("type" to type.value))
    }

    override fun setVoiceEarMonitorEnable(enable: Boolean) {
        EngineBridge.invoke(kSetVoiceEarMonitorEnable, mapOf("enable" to enable))
    }

    override fun setVoiceEarMonitorVolume(volume: Int) {
        EngineBridge.invoke(kSetVoiceEarMonitorVolume, mapOf("volume" to volume))
    }

    override fun reset() {
        // Reset sends no arguments. Any values it changes come back through the state channel like
        // other updates.
        EngineBridge.invoke(kReset, emptyMap())
    }
}
