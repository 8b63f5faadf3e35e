/*
 * Message content as a sealed hierarchy: MessageInfo.messagePayload holds one subclass, and a when
 * over MessagePayload can match each type. Every constructor parameter has a default, so each
 * subclass can be built empty. Several subclasses add read-only getters that return an existing
 * field under a second name, so both names read the same value, but only the var can be assigned.
 */
package io.trtc.tuikit.atomicxcore.api.message

/** Content of a message; one subclass per message type. */
sealed class MessagePayload

data class TextMessagePayload(
    var text: String = "",
    /** Translations of the text by language. */
    var translatedText: Map<String, String>? = null,
    var translateLanguage: String? = null
) : MessagePayload()

/**
 * Holds three image sizes, original, thumbnail and large, each with a URL and a path field, beside
 * the size of the image being sent.
 */
data class ImageMessagePayload(
    var originalImageURL: String? = null,
    var originalImagePath: String? = null,
    var originalImageWidth: Int = 0,
    var originalImageHeight: Int = 0,
    var originalImageSize: Int = 0,
    var thumbImageURL: String? = null,
    var thumbImagePath: String? = null,
    var largeImageURL: String? = null,
    var largeImagePath: String? = null,
    /** Size of the image being sent. */
    var imageWidth: Int = 0,
    var imageHeight: Int = 0
) : MessagePayload()

data class AudioMessagePayload(
    /** Seconds. */
    var duration: Int = 0,
    var url: String? = null,
    var dataSize: Int = 0,
    var audioPath: String? = null,
    /** Text recognised from the speech, and the language it was recognised in. */
    var asrText: String? = null,
    var language: String? = null
) : MessagePayload() {
    /**
     * Same value as duration, in seconds; read-only, so set duration instead.
     */
    val audioDuration: Int get() = duration
}

/**
 * Unlike the audio payload, the duration field here is named videoDuration and has no alias.
 */
data class VideoMessagePayload(
    var videoUrl: String? = null,
    var videoSnapshotUrl: String? = null,
    var videoType: String? = null,
    var videoSize: Int = 0,
    /** Seconds. */
    var videoDuration: Int = 0,
    var videoSnapshotWidth: Int = 0,
    var videoSnapshotHeight: Int = 0,
    var videoSnapshotPath: String? = null,
    var videoPath: String? = null
) : MessagePayload()

data class FileMessagePayload(
    var fileName: String? = null,
    var fileSize: Int = 0,
    var url: String? = null,
    var filePath: String? = null
) : MessagePayload() {
    /**
     * Differs from fileName only in letter case and returns the same value.
     */
    val filename: String? get() = fileName
}

data class FaceMessagePayload(
    var index: Int = 0,
    var data: String? = null
) : MessagePayload() {
    /**
     * Read-only aliases: faceIndex returns index, faceData returns data.
     */
    val faceIndex: Int get() = index
    val faceData: String? get() = data
}

data class CustomMessagePayload(
    var customData: String = "",
    var description: String? = null,
    var extensionInfo: String? = null
) : MessagePayload() {
    /**
     * Here data is a getter over customData, unlike FaceMessagePayload, where data is the stored
     * var.
     */
    val data: String get() = customData
}

/**
 * Same title and abstractList fields as ForwardMessageOption.MergedForwardInfo, without its
 * compatibleText.
 */
data class MergedMessagePayload(
    var title: String = "",
    var abstractList: List<String> = emptyList()
) : MessagePayload()

/**
 * One tips message can report several events, one GroupTipsInfo each; the list may also be empty.
 */
data class TipsMessagePayload(
    var tipsList: List<GroupTipsInfo> = emptyList()
) : MessagePayload()

/** A streamed message: the text so far, its data and whether the stream has ended. */
data class StreamMessagePayload(
    var delta: String = "",
    var data: String = "",
    var streamStatus: Boolean = false
) : MessagePayload() {
    /**
     * markdown returns delta, the text streamed so far, under another name.
     */
    val markdown: String get() = delta
    /**
     * isStreamEnded returns streamStatus; true once the stream has ended.
     */
    val isStreamEnded: Boolean get() = streamStatus
}
