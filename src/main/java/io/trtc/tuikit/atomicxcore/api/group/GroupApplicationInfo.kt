package io.trtc.tuikit.atomicxcore.api.group

import com.tencent.imsdk.v2.V2TIMGroupApplication

/** A request to join a group (or an invitation); the SDK object is kept for accept and refuse. */
data class GroupApplicationInfo(
    val applicationID: String,
    val groupID: String?,
    val fromUser: String?,
    val fromUserNickname: String?,
    val fromUserAvatarURL: String?,
    val toUser: String?,
    val timestamp: Long,
    val requestMsg: String?,
    val handledMsg: String?,
    val type: GroupApplicationType,
    val status: GroupApplicationHandledStatus,
    val result: GroupApplicationHandledResult,
    val rawApplication: V2TIMGroupApplication?
)
