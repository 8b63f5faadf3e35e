package io.trtc.tuikit.chat.uikit.components.common

import io.trtc.tuikit.atomicxcore.api.contact.ContactInfo
import io.trtc.tuikit.atomicxcore.api.group.GroupMember

/** Remark, else nickname, else the user ID. */
fun ContactInfo.getDisplayName(): String =
    friendRemark?.takeIf { it.isNotBlank() } ?: nickname?.takeIf { it.isNotBlank() } ?: userID

/** Name card, else remark, else nickname, else the user ID. */
fun GroupMember.getDisplayName(): String =
    nameCard?.takeIf { it.isNotBlank() } ?: friendRemark?.takeIf { it.isNotBlank() }
        ?: nickname?.takeIf { it.isNotBlank() } ?: userID
