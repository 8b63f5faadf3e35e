/*
 * Payloads for sending cover text, custom, image, audio, video, file and face messages. No payload
 * here builds TIPS, MERGED, STREAM or UNKNOWN messages. Because the class is sealed, a when over
 * these payloads can be exhaustive without an else branch.
 */
package io.trtc.tuikit.atomicxcore.api.message

/** What to send; one subclass per kind of message. Paths are local files. */
sealed class SendMessagePayload {
    data class TextSendMessagePayload(val text: String) : SendMessagePayload()

    data class CustomSendMessagePayload(
        val data: String,
        val description: String? = null,
        val extensionInfo: String? = null
    ) : SendMessagePayload() {
        /**
         * Second name for data; both return the same value.
         */
        val customData: String get() = data
    }

    data class ImageSendMessagePayload(
        val imagePath: String,
        val imageWidth: Int = 0,
        val imageHeight: Int = 0
    ) : SendMessagePayload()

    /** duration in seconds. */
    data class AudioSendMessagePayload(val audioFilePath: String, val duration: Int) : SendMessagePayload()

    /** duration in seconds. */
    data class VideoSendMessagePayload(
        val videoPath: String,
        val videoType: String? = null,
        val duration: Int = 0,
        val snapshotPath: String? = null,
        val snapshotWidth: Int = 0,
        val snapshotHeight: Int = 0
    ) : SendMessagePayload() {
        /**
         * Second name for videoPath; both return the same value.
         */
        val videoFilePath: String get() = videoPath
    }

    /**
     * fileName and fileSize are optional, and fileSize defaults to 0.
     */
    data class FileSendMessagePayload(
        val filePath: String,
        val fileName: String? = null,
        val fileSize: Int = 0
    ) : SendMessagePayload()

    /**
     * index picks the face to send, and data is optional extra content carried with it.
     */
    data class FaceSendMessagePayload(val index: Int, val data: String? = null) : SendMessagePayload()
}
