package io.trtc.tuikit.atomicxcore.impl.live

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

private const val EVENT_CHANNEL = "AtomicPlayer.event"
private const val STATE_CHANNEL = "AtomicPlayer.stateChanged"
private const val K_JOIN_CHANNEL = "AtomicPlayer.joinChannel"
private const val K_LEAVE_CHANNEL = "AtomicPlayer.leaveChannel"
private const val K_SET_RENDER_ROTATION = "AtomicPlayer.setRenderRotation"
private const val K_SET_VOLUME = "AtomicPlayer.setVolume"
private const val K_SNAPSHOT = "AtomicPlayer.snapshot"
private const val K_ENABLE_ADVANCED_FEATURE = "AtomicPlayer.enableAdvancedFeature"
private const val K_ENABLE_RECEIVE_SEI_MESSAGE = "AtomicPlayer.enableReceiveSeiMessage"
private const val K_START_PLAY = "AtomicPlayer.startPlay"
private const val K_STOP_PLAY = "AtomicPlayer.stopPlay"
private const val K_SWITCH_STREAM = "AtomicPlayer.switchStream"
private const val K_DESTROY_MODULE = "AtomicPlayer.destroyModule"
private const val LIVE_ID_KEY = "liveid="
private const val LIVE_KIT_SCHEME = "livekit://"

internal fun decodeBase64Image(b64: String?): Bitmap? {
    val bytes = decodeBase64Bytes(b64)
    // An empty array means absent or invalid input, so decoding is skipped.
    if (bytes.isEmpty()) return null
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}

internal fun decodeBase64Bytes(b64: String?): ByteArray {
    // Null, empty or malformed Base64 all yield an empty array rather than throwing.
    if (b64.isNullOrEmpty()) return ByteArray(0)
    return try {
        Base64.decode(b64, Base64.NO_WRAP)
    } catch (_: IllegalArgumentException) {
        ByteArray(0)
    }
}

internal fun resolveLiveID(url: String): String {
    // The scheme match is case-sensitive, unlike the key match below.
    if (!url.startsWith(LIVE_KIT_SCHEME)) return url
    val rest = url.substring(LIVE_KIT_SCHEME.length)
    if (rest.length < LIVE_ID_KEY.length) return url
    if (!rest.substring(0, LIVE_ID_KEY.length).equals(LIVE_ID_KEY, ignoreCase = true)) return url
    return rest.substring(LIVE_ID_KEY.length)
}
