/*
 * Converts LiveUserInfo to and from the string-keyed maps exchanged with the engine bridge,
 * filling in defaults for missing fields.
 */
package io.trtc.tuikit.atomicxcore.impl.live

import io.trtc.tuikit.atomicxcore.api.live.LiveUserInfo

internal fun liveUserInfoFromMap(dict: Map<*, *>?): LiveUserInfo {
    if (dict == null) return LiveUserInfo()
    return LiveUserInfo(
        userID     = dict["userID"]    as? String ?: "",
        userName   = dict["userName"]  as? String ?: "",
        avatarURL  = dict["avatarURL"] as? String ?: "",
        level      = (dict["level"]    as? Number)?.toInt() ?: 0)
}

/**
 * Uses the same keys that liveUserInfoFromMap reads, so decoding this map gives back the same
 * field values.
 */
internal fun LiveUserInfo.toMap(): Map<String, Any?> = mapOf(
    "userID"    to userID,
    "userName"  to userName,
    "avatarURL" to avatarURL,
    "level"     to level,
)
