/*
 * Bundles read-only settings for an assistant trial prompt: starting text, red-dot checks with
 * click handlers, a back action, quick questions, a header view and call options.
 */
package io.trtc.tuikit.chat.uikit.pages

import android.view.View
import io.trtc.tuikit.chat.uikit.components.aiassistant.AIAssistantAgent
import io.trtc.tuikit.chat.uikit.components.aiassistant.call.AICallUiOptions

/**
 * Every parameter has a default: red-dot checks return false, click handlers do nothing, and other
 * values are null or empty.
 */
class AIAssistantTrialPrompt(
    val initialInputText: String? = null,
    val shouldShowSendRedDot: () -> Boolean = { false },
    val onSendRedDotClick: () -> Unit = {},
    val shouldShowCallRedDot: () -> Boolean = { false },
    val onCallRedDotClick: () -> Unit = {},
    val backLabel: String? = null,
    val onBack: (() -> Unit)? = null,
    val quickQuestions: List<String> = emptyList(),
    /** Agent-specific variant of [quickQuestions]. */
    val quickQuestionsForAgent: ((AIAssistantAgent) -> List<String>)? = null,
    val headerBanner: View? = null,
    val callUiOptions: AICallUiOptions? = null,
    /** Agent-specific variant of [callUiOptions]. */
    val callUiOptionsForAgent: ((AIAssistantAgent) -> AICallUiOptions?)? = null,
)
