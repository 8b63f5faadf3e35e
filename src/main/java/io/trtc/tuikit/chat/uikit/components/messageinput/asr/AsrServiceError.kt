package io.trtc.tuikit.chat.uikit.components.messageinput.asr

object AsrServiceError {
    // Error code reported when the ASR service is unavailable.
    const val SERVICE_UNAVAILABLE = 140008

    /**
     * True only for an exact match with SERVICE_UNAVAILABLE; every other code gives false.
     */
    fun isServiceUnavailable(code: Int): Boolean = code == SERVICE_UNAVAILABLE
}
