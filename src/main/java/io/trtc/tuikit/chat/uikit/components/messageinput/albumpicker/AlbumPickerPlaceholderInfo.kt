/*
 * Describes one album item still being processed; the processing message store turns it into a
 * sending placeholder message keyed by placeholderID.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.albumpicker

import io.trtc.tuikit.atomicx.albumpicker.AlbumMediaType

data class AlbumPickerPlaceholderInfo(
    val placeholderID: String,
    val mediaType: AlbumMediaType,
    val thumbnailPath: String?,
    val thumbnailWidth: Int,
    val thumbnailHeight: Int,
    val mediaPath: String?,
    val videoDurationSeconds: Int,
    val progress: Int
)
