package io.trtc.tuikit.atomicxcore.api.message

/** Offline push of a sent message; extensionInfo carries vendor options by key (e.g. "ext", "AndroidSound"). */
data class OfflinePushInfo(
    val title: String? = null,
    val description: String? = null,
    val extensionInfo: Map<String, Any?> = emptyMap()
)
