/*
 * Bundles the six default more-panel actions into parallel holders: callbacks, localized titles
 * and drawable ids. Each holder has one field per action under matching names. A file check is
 * also used before a file is sent.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel

import android.content.Context
import io.trtc.tuikit.chat.uikit.R

/** What each default more-panel action does. */
internal data class MessageInputMenuActionCallbacks(
    val onPickMedia: () -> Unit,
    val onCaptureImage: () -> Unit,
    val onRecordVideo: () -> Unit,
    val onPickFile: () -> Unit,
    val onStartVideoCall: () -> Unit,
    val onStartAudioCall: () -> Unit,
)

/** Titles of the default actions, read from the resources of a context. */
internal data class MessageInputMenuActionLabels(
    val album: String,
    val takePhoto: String,
    val recordVideo: String,
    val file: String,
    val videoCall: String,
    val audioCall: String,
) {
    companion object {
        /**
         * Titles are read when from is called, so they follow the context's locale at that moment
         * and do not update later.
         */
        fun from(context: Context) = MessageInputMenuActionLabels(
            album = context.getString(R.string.message_input_menu_album),
            takePhoto = context.getString(R.string.message_input_menu_take_photo),
            recordVideo = context.getString(R.string.message_input_menu_record_video),
            file = context.getString(R.string.message_input_menu_file),
            videoCall = context.getString(R.string.message_input_menu_video_call),
            audioCall = context.getString(R.string.message_input_menu_audio_call),
        )
    }
}

/** Icons of the default actions. */
internal data class MessageInputMenuActionIcons(
    val album: Int,
    val takePhoto: Int,
    val recordVideo: Int,
    val file: Int,
    val videoCall: Int,
    val audioCall: Int,
) {
    companion object {
        /**
         * Returns the library's own drawables; being a data class, the result can be copied with
         * single icons replaced.
         */
        fun defaults() = MessageInputMenuActionIcons(
            album = R.drawable.message_input_ic_album,
            takePhoto = R.drawable.message_input_ic_take_photo,
            recordVideo = R.drawable.message_input_ic_record_video,
            file = R.drawable.message_input_ic_file,
            videoCall = R.drawable.message_input_ic_video_call,
            audioCall = R.drawable.message_input_ic_audio_call,
        )
    }
}

/** Checks made before a file is handed to the message store. */
internal object MessageInputSendGuards {
    /**
     * Null, empty, a directory, a missing file or one without read access all give false; only an
     * existing readable regular file passes.
     */
    fun isReadableFilePath(path: String?): Boolean {
        if (path.isNullOrEmpty()) return false
        val file = java.io.File(path)
        return file.isFile && file.canRead()
    }
}
