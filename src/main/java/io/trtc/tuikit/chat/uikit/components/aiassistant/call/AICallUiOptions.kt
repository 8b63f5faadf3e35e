package io.trtc.tuikit.chat.uikit.components.aiassistant.call

import java.io.Serializable

/**
 * UI presentation flags for the AI call screen.
 *
 * @property auroraStyle Use the aurora visual style.
 * @property plainTranscript Enable the Markdown → spoken-text filter.
 * @property sampleHints Sample question hints.
 * @property showButtonLabels Show labels under the call buttons.
 * @property showCallTimer Show the elapsed-call timer.
 */
data class AICallUiOptions(
    val auroraStyle: Boolean = false,
    val plainTranscript: Boolean = false,
    val sampleHints: List<String> = emptyList(),
    val showButtonLabels: Boolean = false,
    val showCallTimer: Boolean = false
) : Serializable {
    /**
     * Held fixed so options passed through an intent still deserialize after this class is
     * rebuilt. Change it only when the field set changes incompatibly.
     */
    companion object {
        private const val serialVersionUID = 1L
    }
}

/**
 * Returns a copy of these options for passing through an intent, with its own
 * serializable copy of [AICallUiOptions.sampleHints].
 */
internal fun AICallUiOptions.forIntent(): AICallUiOptions = copy(
    sampleHints = ArrayList(sampleHints)
)
