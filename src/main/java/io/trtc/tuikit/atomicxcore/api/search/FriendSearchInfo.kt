/*
 * A friend found by search: user ID, optional profile and remark, add time, and raw custom fields
 * by key.
 */
package io.trtc.tuikit.atomicxcore.api.search

import io.trtc.tuikit.atomicxcore.api.login.UserProfile

data class FriendSearchInfo(
    val userID: String,
    val userProfile: UserProfile? = null,
    val friendRemark: String? = null,
    val friendAddTime: Long = 0,
    val friendCustomInfo: Map<String, ByteArray>? = null
)
