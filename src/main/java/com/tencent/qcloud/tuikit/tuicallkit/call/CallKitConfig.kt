/*
 * Holds the call kit's settings in one process-wide instance. Mute mode, the AI transcription
 * switch and the caption preset settings are stored in private SharedPreferences, and the other
 * settings live only in memory. install must run before shared is read; the constructor then reads
 * the stored values back. Each update method sets its field, and the transcription-related ones
 * also persist while the preset is on and emit on transcriptionChanged.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * 单例通话配置中心。
 *
 * 首次使用前须由 [install] 装入一次；无声模式、转写开关及字幕预设相关项持久化，初始化时回读。
 */
class CallKitConfig private constructor(context: Context) {

    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var callingBellPath: String = ""
        private set

    var enableFloatWindow: Boolean = true
        private set

    var enableIncomingBanner: Boolean = true
        private set

    /**
     * Unlike the other flags, this one has a public setter and no update method, and it is never
     * persisted.
     */
    var enableGroupCalls: Boolean = true

    var enableVirtualBackground: Boolean = false
        private set

    /** AI 实时转写总开关（持久化，初始化时回读） */
    var enableAITranscriber: Boolean = false
        private set

    var screenOrientation: Int = 0
        private set

    /** 无声模式开关（持久化，初始化时回读） */
    var enableMuteMode: Boolean = false
        private set

    /** 转写原文是否与译文同时显示。 */
    var showOriginalTranscript: Boolean = false
        private set

    /** 转写字号（无持久化值时默认 MD） */
    var transcriptFontSize: TranscriptFontSize = TranscriptFontSize.MD
        private set

    /** 转写源语言；默认 `auto` */
    var transcriptionSourceLanguage: String = DEFAULT_SOURCE_LANGUAGE
        private set

    /** 转写目标语言；未存值时按系统语言取默认值 */
    var transcriptionTargetLanguage: String = ""
        /**
         * Empty only until init runs, because restoreTranscriptionPrefs always fills it, either
         * from storage or from the system locale.
         */
        private set

    /** 字幕预设开关（持久化为「1」开 / 「0」关）；默认 ON */
    var ccPresetEnabled: Boolean = true
        private set

    /**
     * 配置即时变更总线：AI 转写、字幕预设开关、原文显示、字号或语言切换后 emit 一次。经 `tryEmit` 发射，
     * 不 suspend，可在非 suspend 上下文中调用。
     */
    val transcriptionChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    init {
        enableMuteMode = preferences.getBoolean(KEY_MUTE_MODE, false)
        enableAITranscriber = preferences.getBoolean(KEY_TRANSCRIPTION_ENABLED, false)
        restoreTranscriptionPrefs()
    }

    private fun restoreTranscriptionPrefs() {
        val presetState = preferences.getString(KEY_CC_PRESET_ENABLED, null)
        // A missing key counts as ON, so a fresh install takes the stored-values branch with its
        // own defaults; only an explicit value other than "1", such as "0", resets everything.
        if (presetState != null && presetState != PRESET_ON) {
            // 预设关闭：不回读任何字幕样式/语言，全部恢复默认值
            ccPresetEnabled = false
            showOriginalTranscript = false
            transcriptFontSize = TranscriptFontSize.MD
            transcriptionSourceLanguage = DEFAULT_SOURCE_LANGUAGE
            transcriptionTargetLanguage = defaultTargetLanguage()
            return
        }
        ccPresetEnabled = true
        showOriginalTranscript = preferences.getBoolean(KEY_SHOW_ORIGINAL_TRANSCRIPT, false)
        transcriptFontSize = TranscriptFontSize.fromStoreValue(
            preferences.getString(KEY_TRANSCRIPT_FONT_SIZE, "") ?: ""
        )
        transcriptionSourceLanguage =
            preferences.getString(KEY_TRANSCRIPTION_SOURCE_LANGUAGE, null) ?: DEFAULT_SOURCE_LANGUAGE
        val storedTarget = preferences.getString(KEY_TRANSCRIPTION_TARGET_LANGUAGE, null) ?: ""
        // An empty stored target is treated like a missing one; for example, on a device with a
        // Chinese locale it becomes "zh".
        transcriptionTargetLanguage = storedTarget.ifEmpty { defaultTargetLanguage() }
    }

    /** 切换无声模式并持久化 */
    fun updateMuteMode(enable: Boolean) {
        enableMuteMode = enable
        preferences.edit().putBoolean(KEY_MUTE_MODE, enable).apply()
    }

    fun updateCallingBell(filePath: String) {
        callingBellPath = filePath
    }

    fun updateFloatWindow(enable: Boolean) {
        enableFloatWindow = enable
    }

    fun updateIncomingBanner(enable: Boolean) {
        enableIncomingBanner = enable
    }

    fun updateVirtualBackground(enable: Boolean) {
        enableVirtualBackground = enable
    }

    /** 总开关写入后持久化，供重启后回读 */
    fun updateAITranscriber(enable: Boolean) {
        // Returns early when the value is unchanged, so nothing is written or emitted; the style
        // and language updaters below always emit, even when the value is the same.
        if (enableAITranscriber == enable) return
        enableAITranscriber = enable
        preferences.edit().putBoolean(KEY_TRANSCRIPTION_ENABLED, enable).apply()
        transcriptionChanged.tryEmit(Unit)
    }

    fun updateScreenOrientation(orientation: Int) {
        screenOrientation = orientation
    }

    /** 切换「原文+译文」；预设 ON 时持久化 */
    fun updateShowOriginalTranscript(show: Boolean) {
        showOriginalTranscript = show
        // With the preset off, the new value lives only in memory and is gone after a restart,
        // because restore then ignores the stored style keys.
        if (ccPresetEnabled) {
            preferences.edit().putBoolean(KEY_SHOW_ORIGINAL_TRANSCRIPT, show).apply()
        }
        transcriptionChanged.tryEmit(Unit)
    }

    /** 切换转写字号；预设 ON 时持久化 */
    fun updateTranscriptFontSize(size: TranscriptFontSize) {
        transcriptFontSize = size
        if (ccPresetEnabled) {
            preferences.edit().putString(KEY_TRANSCRIPT_FONT_SIZE, size.storeValue).apply()
        }
        transcriptionChanged.tryEmit(Unit)
    }

    /** 转写源/目标语言成对写入，总线仅 emit 一次；预设 ON 时持久化 */
    fun updateTranscriptionLanguages(source: String, target: String) {
        transcriptionSourceLanguage = source
        transcriptionTargetLanguage = target
        if (ccPresetEnabled) {
            preferences.edit()
                .putString(KEY_TRANSCRIPTION_SOURCE_LANGUAGE, source)
                .putString(KEY_TRANSCRIPTION_TARGET_LANGUAGE, target)
                .apply()
        }
        transcriptionChanged.tryEmit(Unit)
    }

    /**
     * 预设开关写入：ON 时持久化当前字幕样式与语言；OFF 时清除这 4 条转写持久化键。
     * 状态变化后 emit 一次。
     */
    fun updateCcPresetEnabled(enabled: Boolean) {
        if (ccPresetEnabled == enabled) return
        ccPresetEnabled = enabled
        val editor = preferences.edit().putString(KEY_CC_PRESET_ENABLED, if (enabled) PRESET_ON else PRESET_OFF)
        // Turning the preset on writes the current in-memory values so the next start restores
        // them. Turning it off removes those keys but keeps the in-memory values until restart,
        // when the "0" marker makes restore use the defaults.
        if (enabled) {
            editor
                .putBoolean(KEY_SHOW_ORIGINAL_TRANSCRIPT, showOriginalTranscript)
                .putString(KEY_TRANSCRIPT_FONT_SIZE, transcriptFontSize.storeValue)
                .putString(KEY_TRANSCRIPTION_SOURCE_LANGUAGE, transcriptionSourceLanguage)
                .putString(KEY_TRANSCRIPTION_TARGET_LANGUAGE, transcriptionTargetLanguage)
        } else {
            editor
                .remove(KEY_SHOW_ORIGINAL_TRANSCRIPT)
                .remove(KEY_TRANSCRIPTION_SOURCE_LANGUAGE)
                .remove(KEY_TRANSCRIPTION_TARGET_LANGUAGE)
                .remove(KEY_TRANSCRIPT_FONT_SIZE)
        }
        editor.apply()
        transcriptionChanged.tryEmit(Unit)
    }

    /**
     * Only the language part of the default locale is compared, so every Chinese region maps to
     * "zh" and any other locale maps to "en".
     */
    private fun defaultTargetLanguage(): String =
        if (Locale.getDefault().language == Locale.CHINESE.language) "zh" else "en"

    /** 字号档位；storeValue 为持久化值，textSizeSp 为字号（sp） */
    enum class TranscriptFontSize(val storeValue: String, val textSizeSp: Float) {
        SM("sm", 11f),
        MD("md", 12f),
        LG("lg", 14f);

        companion object {
            /**
             * The stored string must match exactly; for example, "lg" gives LG, while an empty,
             * unknown or differently cased value gives MD.
             */
            fun fromStoreValue(value: String): TranscriptFontSize =
                entries.firstOrNull { it.storeValue == value } ?: MD
        }
    }

    companion object {
        private const val PREFS_NAME = "com.tencent.callkit.config"
        /**
         * Every key is prefixed with the prefs file name, for example
         * "com.tencent.callkit.config.muteMode".
         */
        private const val KEY_MUTE_MODE = "$PREFS_NAME.muteMode"
        private const val KEY_TRANSCRIPTION_ENABLED = "$PREFS_NAME.transcriptionEnabled"
        private const val KEY_SHOW_ORIGINAL_TRANSCRIPT = "$PREFS_NAME.showOriginalTranscript"
        private const val KEY_TRANSCRIPT_FONT_SIZE = "$PREFS_NAME.transcriptFontSize"
        private const val KEY_TRANSCRIPTION_SOURCE_LANGUAGE = "$PREFS_NAME.transcriptionSourceLanguage"
        private const val KEY_TRANSCRIPTION_TARGET_LANGUAGE = "$PREFS_NAME.transcriptionTargetLanguage"
        private const val KEY_CC_PRESET_ENABLED = "$PREFS_NAME.ccPresetEnabled"
        private const val PRESET_ON = "1"
        private const val PRESET_OFF = "0"
        private const val DEFAULT_SOURCE_LANGUAGE = "auto"

        @Volatile
        private var instance: CallKitConfig? = null

        /** 装入单例；重复调用沿用已装入实例 */
        fun install(context: Context): CallKitConfig =
            instance ?: synchronized(this) {
                // The second check inside the lock keeps two racing threads from each building an
                // instance, and only the application context is stored, so a passed-in activity is
                // not retained.
                instance ?: CallKitConfig(context.applicationContext).also { instance = it }
            }

        /**
         * Throws IllegalStateException when read before install has run.
         */
        val shared: CallKitConfig
            get() = instance
                ?: error("TUICallKit.createInstance(context) must be called before using the kit")
    }
}
