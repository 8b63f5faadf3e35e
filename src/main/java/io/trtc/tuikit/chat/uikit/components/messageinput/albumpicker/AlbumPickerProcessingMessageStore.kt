/*
 * Keeps in-memory placeholder messages for album media still being processed, grouped by
 * conversation ID and exposed as a StateFlow of an immutable map. upsert builds a SENDING self
 * message from an AlbumPickerPlaceholderInfo and inserts or replaces it by msgID, and remove drops
 * it again. Both go through update, so concurrent callers don't lose each other's changes. A
 * conversation's key exists only while it holds at least one placeholder.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.albumpicker

import io.trtc.tuikit.atomicx.albumpicker.AlbumMediaType
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationType
import io.trtc.tuikit.atomicxcore.api.login.LoginStore
import io.trtc.tuikit.atomicxcore.api.message.ImageMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessagePayload
import io.trtc.tuikit.atomicxcore.api.message.MessageSenderInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageStatus
import io.trtc.tuikit.atomicxcore.api.message.MessageType
import io.trtc.tuikit.atomicxcore.api.message.VideoMessagePayload
import io.trtc.tuikit.chat.uikit.components.common.ConversationIDUtil
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object AlbumPickerProcessingMessageStore {

    private const val MILLIS_PER_SECOND = 1000
    private const val DEFAULT_VIDEO_TYPE = "mp4"
    private const val MAX_PROGRESS = 100

    /**
     * Every change swaps in a new map; returning the old map leaves the flow without an emission.
     */
    private val _messagesByConversation = MutableStateFlow<Map<String, List<MessageInfo>>>(emptyMap())
    val messagesByConversation: StateFlow<Map<String, List<MessageInfo>>> = _messagesByConversation.asStateFlow()

    fun upsert(conversationID: String, info: AlbumPickerPlaceholderInfo) {
        _messagesByConversation.update { old ->
            val current = old[conversationID] ?: emptyList()
            val index = current.indexOfFirst { it.msgID == info.placeholderID }
            // An existing placeholder keeps its first timestamp so progress updates don't move it;
            // times are whole seconds, e.g. 5_250 ms gives 5.
            val timestamp = if (index >= 0) {
                current[index].timestamp ?: (System.currentTimeMillis() / MILLIS_PER_SECOND)
            } else {
                System.currentTimeMillis() / MILLIS_PER_SECOND
            }
            val message = makePlaceholderMessage(conversationID, info, timestamp)
            // New placeholders are appended after those already in the conversation.
            if (index < 0) {
                old + (conversationID to current + message)
            } else {
                // Equal progress, media path and thumbnail keep the old map and emit nothing;
                // changes in other fields alone, such as video duration, are not written.
                if (isEquivalent(current[index], message)) {
                    old
                } else {
                    val next = ArrayList(current)
                    next[index] = message
                    old + (conversationID to next)
                }
            }
        }
    }

    fun remove(conversationID: String, placeholderID: String) {
        _messagesByConversation.update { old ->
            val current = old[conversationID] ?: return@update old
            if (current.none { it.msgID == placeholderID }) {
                return@update old
            }
            val filtered = current.filterNot { it.msgID == placeholderID }
            // Every entry with that ID is removed, and an emptied conversation loses its key.
            if (filtered.isEmpty()) {
                old - conversationID
            } else {
                old + (conversationID to filtered)
            }
        }
    }

    /**
     * Empty paths count as missing, and payloads that are neither image nor video give null.
     */
    fun localMediaPath(message: MessageInfo): String? {
        return when (val payload = message.messagePayload) {
            is ImageMessagePayload -> payload.originalImagePath?.takeIf { it.isNotEmpty() }
            is VideoMessagePayload -> payload.videoPath?.takeIf { it.isNotEmpty() }
            else -> null
        }
    }

    private fun makePlaceholderMessage(
        conversationID: String,
        info: AlbumPickerPlaceholderInfo,
        timestamp: Long
    ): MessageInfo {
        val isGroup = ConversationIDUtil.isGroup(conversationID)
        // A leading c2c_ is stripped for one-to-one chats, so c2c_u1 becomes u1; an ID without the
        // prefix is used as is.
        val receiver = if (isGroup) ConversationIDUtil.groupId(conversationID) else conversationID.removePrefix("c2c_")
        // With no logged-in user the sender's userID is empty and nickname and avatar are null.
        val current = LoginStore.shared.loginState.loginUserInfo.value
        val sender = MessageSenderInfo(
            userID = current?.userID.orEmpty(),
            nickname = current?.nickname,
            avatarURL = current?.avatarURL
        )

        // Progress is clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
        return MessageInfo(
            msgID = info.placeholderID,
            messageType = if (info.mediaType == AlbumMediaType.VIDEO) MessageType.VIDEO else MessageType.IMAGE,
            messagePayload = makePlaceholderPayload(info),
            conversationType = if (isGroup) ConversationType.GROUP else ConversationType.C2C,
            receiver = receiver,
            sender = sender,
            status = MessageStatus.SENDING,
            timestamp = timestamp,
            isSelf = true,
            uploadMediaProgress = info.progress.coerceIn(0, MAX_PROGRESS)
        )
    }

    private fun makePlaceholderPayload(info: AlbumPickerPlaceholderInfo): MessagePayload {
        // Any type other than VIDEO becomes an image payload, whose thumbnail path and size fill
        // the large image path and original dimensions.
        return if (info.mediaType == AlbumMediaType.VIDEO) {
            VideoMessagePayload(
                videoSnapshotWidth = info.thumbnailWidth,
                videoSnapshotHeight = info.thumbnailHeight,
                videoDuration = info.videoDurationSeconds,
                videoSnapshotPath = info.thumbnailPath,
                videoType = DEFAULT_VIDEO_TYPE,
                videoPath = info.mediaPath
            )
        } else {
            ImageMessagePayload(
                originalImageWidth = info.thumbnailWidth,
                originalImageHeight = info.thumbnailHeight,
                originalImagePath = info.mediaPath,
                largeImagePath = info.thumbnailPath
            )
        }
    }

    private fun isEquivalent(lhs: MessageInfo, rhs: MessageInfo): Boolean {
        if (lhs.uploadMediaProgress != rhs.uploadMediaProgress) {
            return false
        }
        if (localMediaPath(lhs) != localMediaPath(rhs)) {
            return false
        }
        return thumbnailDescriptor(lhs) == thumbnailDescriptor(rhs)
    }

    /**
     * Joins path and size, e.g. /t.jpg at 320x240 gives /t.jpg_320x240; a null path gives
     * _320x240, and other payloads give null, which compares equal.
     */
    private fun thumbnailDescriptor(message: MessageInfo): String? {
        return when (val payload = message.messagePayload) {
            is VideoMessagePayload -> "${payload.videoSnapshotPath.orEmpty()}_${payload.videoSnapshotWidth}x${payload.videoSnapshotHeight}"
            is ImageMessagePayload -> "${payload.largeImagePath.orEmpty()}_${payload.originalImageWidth}x${payload.originalImageHeight}"
            else -> null
        }
    }
}
