package io.trtc.tuikit.chat.uikit.components.userpicker.model

/**
 * One selectable user; originalItem is what the picker hands back on confirm.
 */
data class UserPickerData<T>(
    val userID: String,
    val displayName: String,
    val avatarURL: String?,
    val originalItem: T,
)
