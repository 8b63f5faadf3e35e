package io.trtc.tuikit.chat.uikit.components.common

import io.trtc.tuikit.atomicxcore.api.contact.ContactInfo
import io.trtc.tuikit.atomicxcore.api.group.GroupMember

/** Remark, then nickname, then user ID. */
fun ContactInfo.getDisplayName(): String =
    friendRemark?.takeIf { it.isNotEmpty() } ?: nickname?.takeIf { it.isNotEmpty() } ?: userID

/** Name card, then remark, then nickname, then user ID. */
fun GroupMember.getDisplayName(): String =
    nameCard?.takeIf { it.isNotEmpty() } ?: friendRemark?.takeIf { it.isNotEmpty() }
        ?: nickname?.takeIf { it.isNotEmpty() } ?: userID
