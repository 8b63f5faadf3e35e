/*
 * Online status of a contact; UNKNOWN is ContactInfo's default.
 */
package io.trtc.tuikit.atomicxcore.api.contact

enum class ContactOnlineStatus {
    UNKNOWN,
    ONLINE,
    OFFLINE
}
