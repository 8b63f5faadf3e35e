/*
 * Mirrors one room's AI transcription and interpretation state from the engine bridge into
 * read-only state flows. The constructor subscribes to the module's event and state channels, then
 * queries a snapshot. Every state dictionary, whether from the snapshot or a later push, goes
 * through applyState. applyState picks the flow by "property" and merges list updates by segment
 * id. Events become callbacks on the deprecated listener API. API calls only forward parameters
 * and the caller's completion to the engine; local state changes only when the engine pushes state
 * back.
 */
package io.trtc.tuikit.atomicxcore.impl.ai

import com.google.gson.reflect.TypeToken
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.ai.AITranscriberStore
import io.trtc.tuikit.atomicxcore.api.ai.AITranscriberStoreListener
import io.trtc.tuikit.atomicxcore.api.ai.InterpretationConfig
import io.trtc.tuikit.atomicxcore.api.ai.InterpretationVoice
import io.trtc.tuikit.atomicxcore.api.ai.SourceLanguage
import io.trtc.tuikit.atomicxcore.api.ai.TranscriberConfig
import io.trtc.tuikit.atomicxcore.api.ai.TranscriberMessage
import io.trtc.tuikit.atomicxcore.api.ai.TranscriberState
import io.trtc.tuikit.atomicxcore.api.ai.TranscriptionConfig
import io.trtc.tuikit.atomicxcore.api.ai.TranslationLanguage
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
import io.trtc.tuikit.atomicxcore.impl.common.ListModifyType
import io.trtc.tuikit.atomicxcore.impl.common.ListenerDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val eventChannel = "AITranscriberModule.event"

private const val stateChannel = "AITranscriberModule.stateChanged"

private const val kQueryState = "AITranscriberModule.queryState"

private const val kStartRealtimeTranscriber = "AITranscriberModule.startRealtimeTranscriber"

private const val kStopRealtimeTranscriber = "AITranscriberModule.stopRealtimeTranscriber"

private const val kUpdateRealtimeTranscriber = "AITranscriberModule.updateRealtimeTranscriber"

private const val kStartTranscription = "AITranscriberModule.startTranscription"

private const val kStopTranscription = "AITranscriberModule.stopTranscription"

private const val kUpdateTranscription = "AITranscriberModule.updateTranscription"

private const val kStartInterpretation = "AITranscriberModule.startInterpretation"

private const val kStopInterpretation = "AITranscriberModule.stopInterpretation"

private const val kUpdateInterpretation = "AITranscriberModule.updateInterpretation"

private const val kSetInterpretationVolume = "AITranscriberModule.setInterpretationVolume"

/**
 * Each callback carries a room id, and anything for a different room is ignored, so one instance
 * serves exactly one roomID.
 */
class AITranscriberStoreImpl(private val roomID: String) : AITranscriberStore() {

    private val _selfLanguage = MutableStateFlow(SourceLanguage.ENGLISH)
    private val _realtimeMessageList = MutableStateFlow<List<TranscriberMessage>>(emptyList())
    private val _isTranscriptionRunning = MutableStateFlow(false)
    private val _transcriptionConfig = MutableStateFlow(TranscriptionConfig())
    private val _isInterpretationRunning = MutableStateFlow(false)
    private val _interpretationConfig = MutableStateFlow(InterpretationConfig())
    /**
     * 80 is also the value used by "reset" and when a pushed volume is missing, so these three
     * must stay in step.
     */
    private val _interpretationVolume = MutableStateFlow(80)

    /**
     * Built once from read-only views, so transcriberState is always this same instance
     * and callers cannot write to the flows.
     */
    override val transcriberState = TranscriberState(
        selfLanguage = _selfLanguage.asStateFlow(),
        realtimeMessageList = _realtimeMessageList.asStateFlow(),
        isTranscriptionRunning = _isTranscriptionRunning.asStateFlow(),
        transcriptionConfig = _transcriptionConfig.asStateFlow(),
        isInterpretationRunning = _isInterpretationRunning.asStateFlow(),
        interpretationConfig = _interpretationConfig.asStateFlow(),
        interpretationVolume = _interpretationVolume.asStateFlow()
    )

    /**
     * Only onModuleEvent feeds these listeners; state changes never reach them.
     */
    private val listeners = ListenerDispatcher<AITranscriberStoreListener>()

    /**
     * This block runs after the flows and listeners above are initialised, which queryState relies
     * on when it calls applyState. Subscribing before the query means a state push arriving after
     * the snapshot is still applied.
     */
    init {
        EngineBridge.subscribeWeakly("AITranscriberModule.event", this, AITranscriberStoreImpl::onModuleEvent)
        EngineBridge.subscribeWeakly("AITranscriberModule.stateChanged", this, AITranscriberStoreImpl::onModuleStateChanged)
        queryState()
    }

    /**
     * Merges a list update into the current list, matching items by keyOf. For example, with
     * current [a, b], an ADD payload of [b2, c] (b2 sharing b's key) gives [a, b2, c]. The updated
     * item keeps its old position, and new keys go at the end. REPLACE only overwrites keys
     * already present and drops new ones. REMOVE uses only the payload's keys.
     */
    private fun <T> applyListModify(
        current: List<T>, modifyType: Int, payload: List<T>, keyOf: (T) -> String
    ): List<T> = when (ListModifyType.fromValue(modifyType)) {
        ListModifyType.FULL -> payload
        ListModifyType.ADD -> {
            val acc = LinkedHashMap<String, T>()
            current.forEach { acc[keyOf(it)] = it }
            payload.forEach { acc[keyOf(it)] = it }
            acc.values.toList()
        }
        ListModifyType.REMOVE -> {
            val removeKeys = payload.map { keyOf(it) }.toSet()
            current.filter { keyOf(it) !in removeKeys }
        }
        ListModifyType.REPLACE -> {
            val index = payload.associateBy { keyOf(it) }
            current.map { index[keyOf(it)] ?: it }
        }
        ListModifyType.NONE -> current
    }

    @Suppress("UNCHECKED_CAST")
    private fun applyState(dict: Map<String, Any?>) {
        // A dictionary without a string "property" is ignored entirely.
        val property = dict["property"] as? String ?: return
        // When no modify type is sent, the update counts as FULL, so a plain list replaces the
        // current one.
        val listModifyType = (dict["listModifyType"] as? Number)?.toInt() ?: ListModifyType.FULL.value
        when (property) {
            "reset" -> {
                _selfLanguage.value = SourceLanguage.ENGLISH
                _realtimeMessageList.value = emptyList()
                _isTranscriptionRunning.value = false
                _transcriptionConfig.value = TranscriptionConfig()
                _isInterpretationRunning.value = false
                _interpretationConfig.value = InterpretationConfig()
                _interpretationVolume.value = 80
            }
            "selfLanguage" -> _selfLanguage.value =
                SourceLanguage.entries.find { it.value == dict["selfLanguage"] as? String } ?: SourceLanguage.ENGLISH
            "realtimeMessageList" -> {
                // Malformed messages are dropped before merging, so they can neither add nor
                // remove entries.
                val payload = mapToTranscriberMessageList(dict["realtimeMessageList"])
                _realtimeMessageList.value = applyListModify(
                    _realtimeMessageList.value, listModifyType, payload,
                ) { it.segmentId }
            }
            "isTranscriptionRunning" ->
                _isTranscriptionRunning.value = dict["isTranscriptionRunning"] as? Boolean ?: false
            "transcriptionConfig" -> (dict["transcriptionConfig"] as? Map<String, Any?>)?.let {
                _transcriptionConfig.value = mapToTranscriptionConfig(it)
            }
            "isInterpretationRunning" ->
                _isInterpretationRunning.value = dict["isInterpretationRunning"] as? Boolean ?: false
            "interpretationConfig" -> (dict["interpretationConfig"] as? Map<String, Any?>)?.let {
                _interpretationConfig.value = mapToInterpretationConfig(it)
            }
            "interpretationVolume" ->
                _interpretationVolume.value = (dict["interpretationVolume"] as? Number)?.toInt() ?: 80
        }
    }

    private fun mapToTranscriptionConfig(dict: Map<String, Any?>): TranscriptionConfig =
        TranscriptionConfig(enableTranslation = dict["enableTranslation"] as? Boolean ?: false)

    /**
     * An unknown or missing voice string becomes FEMALE.
     */
    private fun mapToInterpretationConfig(dict: Map<String, Any?>): InterpretationConfig =
        InterpretationConfig(
            voice = InterpretationVoice.entries
                .find { it.value == dict["voice"] as? String } ?: InterpretationVoice.FEMALE
        )

    @Suppress("UNCHECKED_CAST")
    private fun mapToTranscriberMessage(dict: Map<String, Any?>?): TranscriberMessage? {
        dict ?: return null
        // The segment id is the merge key in applyListModify, so a message without a non-empty one
        // is rejected.
        val segmentId = dict["segmentId"] as? String ?: return null
        if (segmentId.isEmpty()) return null
        // Keeps only pairs whose key is a known language value and whose text is a string; other
        // pairs are skipped one by one.
        val translationTexts = mutableMapOf<TranslationLanguage, String>()
        (dict["translationTexts"] as? Map<*, *>)?.forEach { (key, value) ->
            val languageKey = key as? String ?: return@forEach
            val str = value as? String ?: return@forEach
            val lang = TranslationLanguage.entries.find { it.value == languageKey }
            lang?.let { translationTexts[it] = str }
        }
        return TranscriberMessage(
            segmentId = segmentId,
            speakerUserId = dict["speakerUserId"] as? String ?: "",
            speakerUserName = dict["speakerUserName"] as? String ?: "",
            sourceText = dict["sourceText"] as? String ?: "",
            translationTexts = translationTexts,
            timestamp = (dict["timestamp"] as? Number)?.toLong() ?: 0L,
            isCompleted = dict["isCompleted"] as? Boolean ?: false
        )
    }

    @Suppress("UNCHECKED_CAST")
    private fun mapToTranscriberMessageList(raw: Any?): List<TranscriberMessage> =
        (raw as? List<*>)?.mapNotNull { mapToTranscriberMessage(it as? Map<String, Any?>) } ?: emptyList()

    @Suppress("UNCHECKED_CAST")
    internal fun onModuleEvent(id: String, json: String) {
        if (id != roomID) return
        val dict = EngineBridge.parseJSON(json) ?: return
        val type = dict["type"] as? String ?: return
        // Missing robot ids reach listeners as an empty string rather than null.
        val transcriberRobotID = dict["transcriberRobotID"] as? String ?: ""

        when (type) {
            "onRealtimeTranscriberStarted" ->
                listeners.notify { onRealtimeTranscriberStarted(roomID, transcriberRobotID) }
            "onRealtimeTranscriberStopped" -> {
                // A missing reason or code is reported as 0.
                val reason = (dict["reason"] as? Number)?.toInt() ?: 0
                listeners.notify { onRealtimeTranscriberStopped(roomID, transcriberRobotID, reason) }
            }
            "onReceiveTranscriberMessage" -> {
                // If the message fails validation, no callback fires. Event types not matched
                // below are ignored.
                val message = mapToTranscriberMessage(dict["message"] as? Map<String, Any?>) ?: return
                listeners.notify { onReceiveTranscriberMessage(roomID, message) }
            }
            "onRealtimeTranscriberError" -> {
                val code = (dict["code"] as? Number)?.toInt() ?: 0
                val message = dict["message"] as? String ?: ""
                listeners.notify { onRealtimeTranscriberError(roomID, transcriberRobotID, code, message) }
            }
        }
    }

    internal fun onModuleStateChanged(id: String, json: String) {
        if (id != roomID) return
        // Unparseable JSON is ignored, and the current state stays as it was.
        EngineBridge.parseJSON(json)?.let { applyState(it) }
    }

    private fun queryState() {
        // If the query or decoding fails, the defaults set at construction remain.
        val payload = EngineBridge.query("AITranscriberModule.queryState", emptyMap(), roomID) ?: return
        // Entries are applied in order, so a later entry for the same property overrides an
        // earlier one and list updates compose.
        val states = EngineBridge.fromJson(payload, object : TypeToken<List<Map<String, Any?>>>() {}) ?: return
        states.forEach { applyState(it) }
    }

    // region API


    override fun startInterpretation(myLanguage: SourceLanguage, config: InterpretationConfig, completion: CompletionHandler?) {
        // Sends the enum values, not the enums. The running flags are not set here; they change
        // only when the engine pushes state.
        EngineBridge.invokeWithCompletion("AITranscriberModule.startInterpretation", mapOf(
            "roomID" to roomID, "myLanguage" to myLanguage.value,
            "config" to mapOf("voice" to config.voice.value)
        ), completion, roomID)
    }

    override fun updateInterpretation(myLanguage: SourceLanguage, config: InterpretationConfig, completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion("AITranscriberModule.updateInterpretation", mapOf(
            "roomID" to roomID, "myLanguage" to myLanguage.value,
            "config" to mapOf("voice" to config.voice.value)
        ), completion, roomID)
    }

    override fun stopInterpretation(completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion("AITranscriberModule.stopInterpretation", mapOf(
            "roomID" to roomID
        ), completion, roomID)
    }

    override fun setInterpretationVolume(volume: Int, completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion("AITranscriberModule.setInterpretationVolume", mapOf(
            "roomID" to roomID, "volume" to volume
        ), completion, roomID)
    }

    override fun startTranscription(myLanguage: SourceLanguage, config: TranscriptionConfig, completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion("AITranscriberModule.startTranscription", mapOf(
            "roomID" to roomID, "myLanguage" to myLanguage.value,
            "config" to mapOf("enableTranslation" to config.enableTranslation)
        ), completion, roomID)
    }

    override fun updateTranscription(myLanguage: SourceLanguage, config: TranscriptionConfig, completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion("AITranscriberModule.updateTranscription", mapOf(
            "roomID" to roomID, "myLanguage" to myLanguage.value,
            "config" to mapOf("enableTranslation" to config.enableTranslation)
        ), completion, roomID)
    }

    override fun stopTranscription(completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion("AITranscriberModule.stopTranscription", mapOf(
            "roomID" to roomID
        ), completion, roomID)
    }

    @Deprecated("Use startTranscription instead")
    override fun startRealtimeTranscriber(config: TranscriberConfig, completion: CompletionHandler?) {
        // Unlike the newer calls, this parameter map carries no roomID key; the room is passed
        // only as the last argument.
        EngineBridge.invokeWithCompletion("AITranscriberModule.startRealtimeTranscriber", mapOf(
            "sourceLanguage" to config.sourceLanguage.value,
            "translationLanguages" to config.translationLanguages.map { it.value }
        ), completion, roomID)
    }

    @Deprecated("Use updateTranscription instead")
    override fun updateRealtimeTranscriber(config: TranscriberConfig, completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion("AITranscriberModule.updateRealtimeTranscriber", mapOf(
            "sourceLanguage" to config.sourceLanguage.value,
            "translationLanguages" to config.translationLanguages.map { it.value }
        ), completion, roomID)
    }

    @Deprecated("Use stopTranscription instead")
    override fun stopRealtimeTranscriber(completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion("AITranscriberModule.stopRealtimeTranscriber", emptyMap(), completion, roomID)
    }

    @Deprecated("Use transcriberState to observe state changes instead")
    override fun addAITranscriberListener(listener: AITranscriberStoreListener) { listeners.addListener(listener) }

    @Deprecated("Use transcriberState to observe state changes instead")
    override fun removeAITranscriberListener(listener: AITranscriberStoreListener) { listeners.removeListener(listener) }

    // endregion
}
