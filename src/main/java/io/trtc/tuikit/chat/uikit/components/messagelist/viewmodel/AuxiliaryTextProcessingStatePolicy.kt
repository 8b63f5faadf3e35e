/*
 * Computes the next processing and pending-success id sets for a message's auxiliary text,
 * returned as a new TranslationProcessingState; the input sets are left unchanged.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

internal object AuxiliaryTextProcessingStatePolicy {
    fun afterVoiceConvertSuccess(
        processingIds: Set<String>,
        pendingSuccessIds: Set<String>,
        messageId: String,
        hasVisibleAsrText: Boolean,
    ): TranslationProcessingState = if (hasVisibleAsrText) {
        TranslationProcessingState(
            processingIds = processingIds - messageId,
            pendingSuccessIds = pendingSuccessIds - messageId,
        )
    } else {
        // Without visible ASR text the id is added to both sets, so empty sets with "m1" give
        // {"m1"} in each.
        TranslationProcessingState(
            processingIds = processingIds + messageId,
            pendingSuccessIds = pendingSuccessIds + messageId,
        )
    }

    /**
     * Removes every visible id from both sets at once.
     */
    fun afterAuxiliaryTextVisible(
        processingIds: Set<String>,
        pendingSuccessIds: Set<String>,
        visibleMessageIds: Set<String>,
    ): TranslationProcessingState = TranslationProcessingState(
        processingIds = processingIds - visibleMessageIds,
        pendingSuccessIds = pendingSuccessIds - visibleMessageIds,
    )
}
