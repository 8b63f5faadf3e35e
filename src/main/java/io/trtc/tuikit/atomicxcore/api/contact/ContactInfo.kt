package io.trtc.tuikit.atomicxcore.api.contact

/** A user as seen from the signed-in user: profile, relation and online status. */
data class ContactInfo(
    val userID: String,
    val avatarURL: String? = null,
    val nickname: String? = null,
    val aboutMe: String? = null,
    val friendRemark: String? = null,
    val status: ContactOnlineStatus = ContactOnlineStatus.UNKNOWN,
    val isFriend: Boolean = false,
    val inBlacklist: Boolean = false
) {
    /** The online status, under the name Java callers use. */
    val onlineStatus: ContactOnlineStatus get() = status
}
