package io.trtc.tuikit.atomicxcore.api.conversation

/** An unread mention in a group conversation: the message sequence and the kind of mention. */
data class GroupAtInfo(val seq: Long, val atType: GroupAtType)
