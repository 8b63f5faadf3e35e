package io.trtc.tuikit.atomicxcore.api.contact

import com.tencent.imsdk.v2.V2TIMFriendApplication

/** A friend application; the SDK object is kept so that accept and refuse can hand it back. */
data class FriendApplicationInfo(
    val userID: String,
    val avatarURL: String? = null,
    val nickname: String? = null,
    val addSource: String? = null,
    val type: FriendApplicationType = FriendApplicationType.COME_IN,
    val addWording: String? = null,
    val rawApplication: V2TIMFriendApplication? = null
)
