package io.trtc.tuikit.atomicxcore.api.message

import android.os.Parcel
import android.os.Parcelable
import com.tencent.imsdk.v2.V2TIMMessage
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationType
import io.trtc.tuikit.atomicxcore.api.login.UserProfile

/**
 * One message as the stores show it. Every field has a default, so `MessageInfo()` builds an empty
 * one. As a Parcelable it carries only what identifies and locates the message (IDs, type, status,
 * time, sequence, sender, receiver, direction); content and the SDK object stay behind, and a
 * store looks the message up again by msgID.
 */
data class MessageInfo(
    var msgID: String = "",
    var conversationID: String = "",
    var conversationType: ConversationType = ConversationType.UNKNOWN,
    var messageType: MessageType = MessageType.UNKNOWN,
    var status: MessageStatus = MessageStatus.INIT,
    var timestamp: Long? = null,
    var sequence: Long? = null,
    var sender: MessageSenderInfo? = null,
    var receiver: String? = null,
    var isSelf: Boolean = false,
    var messagePayload: MessagePayload? = null,
    var atUserList: List<String> = emptyList(),
    var needReadReceipt: Boolean = false,
    var isExtensionEnabled: Boolean = false,
    var isPinned: Boolean = false,
    var extensionList: List<MessageExtension> = emptyList(),
    var reactionList: List<MessageReaction> = emptyList(),
    var readReceiptInfo: MessageReceipt? = null,
    var quoteInfo: MessageQuoteInfo? = null,
    var revokerInfo: UserProfile? = null,
    var revokeReason: String? = null,
    var offlinePushInfo: OfflinePushInfo? = null,
    var progress: Int = 0,
    var uploadMediaProgress: Int = 0,
    var downloadMediaProgress: Int = 0,
    var rawMessage: V2TIMMessage? = null
) : Parcelable {
    /** The sender, under the name the UI uses. */
    var from: MessageSenderInfo?
        get() = sender
        set(value) { sender = value }

    /** The group ID of a group message; the peer of a one-to-one message when not set. */
    val to: String
        get() = receiver ?: conversationID

    val isSentBySelf: Boolean get() = isSelf

    val groupAtUserList: List<String> get() = atUserList

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(msgID)
        dest.writeString(conversationID)
        dest.writeInt(conversationType.ordinal)
        dest.writeInt(messageType.ordinal)
        dest.writeInt(status.ordinal)
        dest.writeValue(timestamp)
        dest.writeValue(sequence)
        dest.writeInt(if (sender != null) 1 else 0)
        sender?.let {
            dest.writeString(it.userID)
            dest.writeString(it.nickname)
            dest.writeString(it.avatarURL)
            dest.writeString(it.friendRemark)
            dest.writeString(it.nameCard)
        }
        dest.writeString(receiver)
        dest.writeInt(if (isSelf) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MessageInfo> = object : Parcelable.Creator<MessageInfo> {
            override fun createFromParcel(source: Parcel): MessageInfo {
                val loader = MessageInfo::class.java.classLoader
                return MessageInfo(
                    msgID = source.readString() ?: "",
                    conversationID = source.readString() ?: "",
                    conversationType = ConversationType.entries[source.readInt()],
                    messageType = MessageType.entries[source.readInt()],
                    status = MessageStatus.entries[source.readInt()],
                    timestamp = source.readValue(loader) as Long?,
                    sequence = source.readValue(loader) as Long?,
                    sender = if (source.readInt() == 1) MessageSenderInfo(
                        userID = source.readString() ?: "",
                        nickname = source.readString(),
                        avatarURL = source.readString(),
                        friendRemark = source.readString(),
                        nameCard = source.readString()
                    ) else null,
                    receiver = source.readString(),
                    isSelf = source.readInt() == 1
                )
            }

            override fun newArray(size: Int): Array<MessageInfo?> = arrayOfNulls(size)
        }
    }
}
