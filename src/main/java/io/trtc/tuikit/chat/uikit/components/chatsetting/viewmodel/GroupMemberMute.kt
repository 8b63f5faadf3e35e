package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import com.tencent.imsdk.v2.V2TIMManager
import io.trtc.tuikit.atomicxcore.api.group.GroupMember

/** Whether the member's mute (muteUntil, in server seconds) has not yet run out. */
val GroupMember.isMuted: Boolean
    get() = muteUntil > V2TIMManager.getInstance().serverTime
