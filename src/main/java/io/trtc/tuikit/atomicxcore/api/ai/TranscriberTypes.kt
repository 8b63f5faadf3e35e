package io.trtc.tuikit.atomicxcore.api.ai

import kotlinx.coroutines.flow.StateFlow

/**
 * The language the local user speaks; value is the code sent to the engine.
 */
enum class SourceLanguage(val value: String) {
    CHINESE_ENGLISH("zh_en"),
    CHINESE("zh"),
    ENGLISH("en"),
    JAPANESE("ja"),
    ARABIC("ar")
}

/**
 * A language that transcribed text is translated into; value is the code sent to the engine.
 */
enum class TranslationLanguage(val value: String) {
    CHINESE("zh"),
    ENGLISH("en"),
    JAPANESE("ja"),
    ARABIC("ar")
}

enum class InterpretationVoice(val value: String) {
    FEMALE("female"),
    MALE("male")
}

data class TranscriptionConfig(val enableTranslation: Boolean = false)

data class InterpretationConfig(val voice: InterpretationVoice = InterpretationVoice.FEMALE)

/**
 * Settings of the older realtime transcriber: spoken language and the languages to translate into.
 */
data class TranscriberConfig(
    val sourceLanguage: SourceLanguage = SourceLanguage.CHINESE_ENGLISH,
    val translationLanguages: List<TranslationLanguage> = emptyList()
)

/**
 * One transcribed segment; it is updated under the same segmentId until isCompleted.
 */
data class TranscriberMessage(
    val segmentId: String = "",
    val speakerUserId: String = "",
    val speakerUserName: String = "",
    val sourceText: String = "",
    val translationTexts: Map<TranslationLanguage, String> = emptyMap(),
    val timestamp: Long = 0L,
    val isCompleted: Boolean = false
)

data class TranscriberState(
    val selfLanguage: StateFlow<SourceLanguage>,
    val realtimeMessageList: StateFlow<List<TranscriberMessage>>,
    val isTranscriptionRunning: StateFlow<Boolean>,
    val transcriptionConfig: StateFlow<TranscriptionConfig>,
    val isInterpretationRunning: StateFlow<Boolean>,
    val interpretationConfig: StateFlow<InterpretationConfig>,
    val interpretationVolume: StateFlow<Int>
)

/**
 * Events of the older realtime transcriber, each with the room it belongs to.
 */
abstract class AITranscriberStoreListener {
    open fun onRealtimeTranscriberStarted(roomID: String, transcriberRobotID: String) {}
    open fun onRealtimeTranscriberStopped(roomID: String, transcriberRobotID: String, reason: Int) {}
    open fun onReceiveTranscriberMessage(roomID: String, message: TranscriberMessage) {}
    open fun onRealtimeTranscriberError(roomID: String, transcriberRobotID: String, code: Int, message: String) {}
}
