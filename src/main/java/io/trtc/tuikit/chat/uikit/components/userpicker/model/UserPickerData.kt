package io.trtc.tuikit.chat.uikit.components.userpicker.model

/**
 * One user offered by the picker; originalData is handed back when picked.
 */
data class UserPickerData<T>(
    val userId: String,
    val displayName: String,
    val avatarUrl: String?,
    val originalData: T,
) {
    companion object {
        /** The same entry under the names the group-member picker uses. */
        operator fun <T> invoke(userID: String, displayName: String, avatarURL: String?, originalItem: T) =
            UserPickerData(userId = userID, displayName = displayName, avatarUrl = avatarURL, originalData = originalItem)
    }
}
