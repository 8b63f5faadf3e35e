/*
 * Media size for downloadMedia to fetch: thumbnail, standard or original.
 */
package io.trtc.tuikit.atomicxcore.api.message

enum class MediaQuality {
    THUMBNAIL,
    STANDARD,
    ORIGINAL
}
