/*
 * Turns outgoing payloads for one conversation into IM SDK messages and either sends them or
 * stores them locally, announcing each stage through NotificationCenter. sendMessage converts a
 * SendMessagePayload and its options into a MessageInfo. sendMessageInternal then builds or reuses
 * the V2TIMMessage, applies the read-receipt, extension and offline-push settings, and hands the
 * message to the SDK message manager. A UI copy is announced with onMessageSendBegin once the send
 * call returns its ID, and the SDK callback later posts success, failure or progress from that
 * same object. insertLocalMessage uses the same build path but writes to local storage under a
 * resolved sender.
 */
package io.trtc.tuikit.atomicxcore.impl.message

import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMOfflinePushInfo
import com.tencent.imsdk.v2.V2TIMSendCallback
import com.tencent.imsdk.v2.V2TIMValueCallback
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationType
import io.trtc.tuikit.atomicxcore.api.login.LoginStore
import io.trtc.tuikit.atomicxcore.api.message.AudioMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.CustomMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.FaceMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.FileMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.ImageMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageInputStore
import io.trtc.tuikit.atomicxcore.api.message.MessageQuoteInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageSenderInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageStatus
import io.trtc.tuikit.atomicxcore.api.message.MessageType
import io.trtc.tuikit.atomicxcore.api.message.OfflinePushInfo
import io.trtc.tuikit.atomicxcore.api.message.SendMessageOption
import io.trtc.tuikit.atomicxcore.api.message.SendMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.TextMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.VideoMessagePayload
import io.trtc.tuikit.atomicxcore.impl.common.AtomicMetrics
import io.trtc.tuikit.atomicxcore.impl.common.ChatUtil
import io.trtc.tuikit.atomicxcore.impl.common.DataReport
import io.trtc.tuikit.atomicxcore.impl.common.NotificationCenter
import kotlin.text.Charsets

/**
 * The constructor's conversationID is the only state, and ChatUtil splits it into a group ID or
 * user ID on every send or insert to choose group or one-to-one routing.
 */
internal class MessageInputStoreImpl(private val conversationID: String) : MessageInputStore() {
    /**
     * Builds the UI-level MessageInfo by copying each payload variant's fields into the matching
     * MessagePayload type; the when is exhaustive over the variants handled here, so each one
     * yields a message type.
     */
    private fun convertPayloadToMessageInfo(payload: SendMessagePayload, option: SendMessageOption?): MessageInfo {
        val messageInfo = when (payload) {
            is SendMessagePayload.TextSendMessagePayload ->
                MessageInfo(messageType = MessageType.TEXT, messagePayload = TextMessagePayload(text = payload.text))

            is SendMessagePayload.CustomSendMessagePayload ->
                MessageInfo(messageType = MessageType.CUSTOM, messagePayload = CustomMessagePayload(
                    customData = payload.customData,
                    description = payload.description,
                    extensionInfo = payload.extensionInfo,
                )
                )

            is SendMessagePayload.ImageSendMessagePayload ->
                MessageInfo(messageType = MessageType.IMAGE, messagePayload = ImageMessagePayload(
                    imageWidth = payload.imageWidth,
                    imageHeight = payload.imageHeight,
                    originalImagePath = payload.imagePath,
                )
                )

            is SendMessagePayload.AudioSendMessagePayload ->
                MessageInfo(messageType = MessageType.AUDIO, messagePayload = AudioMessagePayload(
                    audioPath = payload.audioFilePath,
                    duration = payload.duration,
                )
                )

            is SendMessagePayload.VideoSendMessagePayload ->
                MessageInfo(messageType = MessageType.VIDEO, messagePayload = VideoMessagePayload(
                    videoSnapshotWidth = payload.snapshotWidth,
                    videoSnapshotHeight = payload.snapshotHeight,
                    videoSnapshotPath = payload.snapshotPath,
                    videoType = payload.videoType,
                    videoDuration = payload.duration,
                    videoPath = payload.videoFilePath,
                )
                )

            is SendMessagePayload.FileSendMessagePayload ->
                MessageInfo(messageType = MessageType.FILE, messagePayload = FileMessagePayload(
                    fileName = payload.fileName,
                    fileSize = payload.fileSize,
                    filePath = payload.filePath,
                )
                )

            is SendMessagePayload.FaceSendMessagePayload ->
                MessageInfo(messageType = MessageType.FACE, messagePayload = FaceMessagePayload(
                    index = payload.index,
                    data = payload.data,
                )
                )
        }

        // Without options the message keeps its defaults, so no mentions, quote or push info are
        // attached.
        if (option == null) {
            return messageInfo
        }

        // A null mention list becomes empty, which is what createIMMessage tests before creating
        // an @-message.
        messageInfo.atUserList = option.atUserList ?: emptyList()
        messageInfo.needReadReceipt = option.needReadReceipt
        messageInfo.isExtensionEnabled = option.isExtensionEnabled
        // The option's push info is only stored here; it is converted to the SDK form later in
        // sendMessageInternal.
        messageInfo.offlinePushInfo = option.offlinePushInfo
        // Only a UI snapshot of the quoted message is kept on the message; the quoted SDK message
        // itself is passed separately by sendMessage into the quote-building step.
        messageInfo.quoteInfo = option.quotedMessage?.toLocalQuoteInfo()
        return messageInfo
    }

    /**
     * Maps the generic push info onto the SDK type, returning null when none was given so the send
     * uses no custom push settings.
     */
    private fun convertToOfflinePushInfo(offlinePushInfo: OfflinePushInfo?): V2TIMOfflinePushInfo? {
        offlinePushInfo ?: return null

        // Title and description are always copied; each extensionInfo key is applied only when its
        // value has the expected type, and values of any other type are silently skipped.
        return V2TIMOfflinePushInfo().apply {
            // Assigned unconditionally, so a missing title or description is passed through as
            // whatever the source holds.
            title = offlinePushInfo.title
            desc = offlinePushInfo.description
            (offlinePushInfo.extensionInfo["ext"] as? String)?.let { setExt(it.toByteArray(Charsets.UTF_8)) }
            (offlinePushInfo.extensionInfo["iOSSound"] as? String)?.let { setIOSSound(it) }
            (offlinePushInfo.extensionInfo["iOSInterruptionLevel"] as? String)?.let { setIOSInterruptionLevel(it) }
            (offlinePushInfo.extensionInfo["iOSImage"] as? String)?.let { setIOSImage(it) }
            // Integer options accept either a number or a numeric string through
            // offlinePushIntOrNull, so 3, 3.9 and "3" all give 3, while "abc" sets nothing.
            offlinePushInfo.extensionInfo["iOSPushType"]?.offlinePushIntOrNull()?.let { setIOSPushType(it) }
            (offlinePushInfo.extensionInfo["ignoreIOSBadge"] as? Boolean)?.let { setIgnoreIOSBadge(it) }
            (offlinePushInfo.extensionInfo["enableIOSBackgroundNotification"] as? Boolean)?.let {
                enableIOSBackgroundNotification(it)
            }
            (offlinePushInfo.extensionInfo["AndroidSound"] as? String)?.let { setAndroidSound(it) }
            (offlinePushInfo.extensionInfo["AndroidOPPOChannelID"] as? String)?.let { setAndroidOPPOChannelID(it) }
            (offlinePushInfo.extensionInfo["AndroidFCMChannelID"] as? String)?.let { setAndroidFCMChannelID(it) }
            (offlinePushInfo.extensionInfo["AndroidXiaoMiChannelID"] as? String)?.let { setAndroidXiaoMiChannelID(it) }
            (offlinePushInfo.extensionInfo["AndroidVIVOCategory"] as? String)?.let { setAndroidVIVOCategory(it) }
            (offlinePushInfo.extensionInfo["AndroidHuaWeiCategory"] as? String)?.let { setAndroidHuaWeiCategory(it) }
            (offlinePushInfo.extensionInfo["AndroidOPPOCategory"] as? String)?.let { setAndroidOPPOCategory(it) }
            (offlinePushInfo.extensionInfo["AndroidHonorImportance"] as? String)?.let { setAndroidHonorImportance(it) }
            (offlinePushInfo.extensionInfo["AndroidHuaWeiImage"] as? String)?.let { setAndroidHuaWeiImage(it) }
            (offlinePushInfo.extensionInfo["AndroidHonorImage"] as? String)?.let { setAndroidHonorImage(it) }
            (offlinePushInfo.extensionInfo["AndroidFCMImage"] as? String)?.let { setAndroidFCMImage(it) }
            // Same lenient integer handling as the push-type key above.
            offlinePushInfo.extensionInfo["AndroidVIVOClassification"]?.offlinePushIntOrNull()
                ?.let { setAndroidVIVOClassification(it) }
            // A value that cannot be read as an integer leaves this setting at the SDK default.
            offlinePushInfo.extensionInfo["AndroidOPPONotifyLevel"]?.offlinePushIntOrNull()
                ?.let { setAndroidOPPONotifyLevel(it) }
            // Same number-or-string rule as the other integer keys in this block.
            offlinePushInfo.extensionInfo["AndroidMeizuNotifyType"]?.offlinePushIntOrNull()
                ?.let { setAndroidMeizuNotifyType(it) }
            (offlinePushInfo.extensionInfo["HarmonyImage"] as? String)?.let { setHarmonyImage(it) }
            (offlinePushInfo.extensionInfo["HarmonyCategory"] as? String)?.let { setHarmonyCategory(it) }
            (offlinePushInfo.extensionInfo["ignoreHarmonyBadge"] as? Boolean)?.let { setIgnoreHarmonyBadge(it) }
            (offlinePushInfo.extensionInfo["disablePush"] as? Boolean)?.let { disablePush(it) }
        }
    }

    /**
     * Creates the SDK message for a MessageInfo, and returns null when the payload is missing, has
     * the wrong class for its type, lacks a required field, or has an unhandled type.
     */
    private fun createIMMessage(message: MessageInfo, quotedRawMessage: V2TIMMessage?): V2TIMMessage? {
        // Without a payload nothing can be built, so the caller reports a creation failure.
        val payload = message.messagePayload ?: return null
        val messageType = message.messageType
        var imMessage: V2TIMMessage? = null

        when (messageType) {
            // Text messages with mentions are rebuilt as @-signed group messages from a fresh
            // ArrayList of the user IDs; without mentions the plain text message is used.
            MessageType.TEXT -> {
                imMessage = (payload as? TextMessagePayload)?.text?.let { text ->
                    V2TIMManager.getMessageManager().createTextMessage(text)?.let { createdMessage ->
                        if (message.atUserList.isNotEmpty()) {
                            V2TIMManager.getMessageManager().createAtSignedGroupMessage(
                                createdMessage, ArrayList(message.atUserList)
                            )
                        } else {
                            createdMessage
                        }
                    }
                }
            }

            // Only the original image path is passed to the SDK; the stored width and height are
            // not used here.
            MessageType.IMAGE -> {
                imMessage = (payload as? ImageMessagePayload)?.originalImagePath?.let { imagePath ->
                    V2TIMManager.getMessageManager().createImageMessage(imagePath)
                }
            }

            // Needs a non-null audio path; the duration is forwarded as stored.
            MessageType.AUDIO -> {
                imMessage = (payload as? AudioMessagePayload)?.let { audioPayload ->
                    audioPayload.audioPath?.let { audioPath ->
                        V2TIMManager.getMessageManager()
                            .createSoundMessage(audioPath, audioPayload.audioDuration)
                    }
                }
            }

            // Both path and name must be present, otherwise the result is null and the send fails
            // with a creation error.
            MessageType.FILE -> {
                imMessage = (payload as? FileMessagePayload)?.let { filePayload ->
                    if (filePayload.filePath != null && filePayload.fileName != null) {
                        V2TIMManager.getMessageManager()
                            .createFileMessage(filePayload.filePath, filePayload.fileName)
                    } else {
                        null
                    }
                }
            }

            // Path, snapshot path and video type are all required; the duration alone may be
            // anything.
            MessageType.VIDEO -> {
                imMessage = (payload as? VideoMessagePayload)?.let { videoPayload ->
                    if (videoPayload.videoPath != null &&
                        videoPayload.videoSnapshotPath != null &&
                        videoPayload.videoType != null
                    ) {
                        V2TIMManager.getMessageManager().createVideoMessage(
                            videoPayload.videoPath,
                            videoPayload.videoType,
                            videoPayload.videoDuration,
                            videoPayload.videoSnapshotPath
                        )
                    } else {
                        null
                    }
                }
            }

            // The face data string is sent as UTF-8 bytes together with the face index; null data
            // yields no message.
            MessageType.FACE -> {
                imMessage = (payload as? FaceMessagePayload)?.let { facePayload ->
                    facePayload.faceData?.let {
                        V2TIMManager.getMessageManager().createFaceMessage(
                            facePayload.faceIndex,
                            it.toByteArray(Charsets.UTF_8)
                        )
                    }
                }
            }

            // Custom data and the optional extension text are both sent as UTF-8 bytes, and the
            // description is passed unchanged.
            MessageType.CUSTOM -> {
                imMessage = (payload as? CustomMessagePayload)?.let { customPayload ->
                    customPayload.customData?.let { customData ->
                        V2TIMManager.getMessageManager().createCustomMessage(
                            customData.toByteArray(Charsets.UTF_8),
                            customPayload.description,
                            customPayload.extensionInfo?.toByteArray(Charsets.UTF_8)
                        )
                    }
                }
            }

            else -> {}
        }

        // Every built message goes through the quote step, which leaves it unchanged when there is
        // no quoted SDK message.
        return createQuoteMessageIfNeeded(imMessage, quotedRawMessage)
    }

    /**
     * Wraps a created message in a quote of another SDK message when one is supplied.
     */
    private fun createQuoteMessageIfNeeded(
        imMessage: V2TIMMessage?,
        quotedRawMessage: V2TIMMessage?,
    ): V2TIMMessage? {
        // A failed build stays null so the caller can report it.
        val createdMessage = imMessage ?: return null
        // Without a quoted message, the original is returned as is.
        val quoteMessage = quotedRawMessage ?: return createdMessage

        // If the SDK cannot build the quote, the unquoted message is sent rather than failing the
        // whole send.
        return V2TIMManager.getMessageManager().createQuoteMessage(createdMessage, quoteMessage)
            ?: createdMessage
    }

    /**
     * Announces a locally inserted message under this conversation, keyed the same way as the send
     * notifications.
     */
    private fun postMessageInserted(message: MessageInfo) {
        NotificationCenter.post(
            "onMessageInserted", mapOf(
                "conversationID" to conversationID,
                "messageID" to message.msgID,
                "message" to message,
            )
        )
    }

    /**
     * Shared send path for both public send methods: build the message, configure it, send it,
     * then announce the UI copy.
     */
    private fun sendMessageInternal(
        message: MessageInfo,
        onlineUserOnly: Boolean,
        quotedRawMessage: V2TIMMessage?,
        completion: CompletionHandler?,
    ) {
        // Usage is reported before any validation, so a send that fails to build is still counted.
        DataReport.reportAtomicMetrics(AtomicMetrics.MESSAGE_INPUT)
        // A prepared message that already carries an SDK message is sent as is; otherwise one is
        // built from the payload and the optional quote.
        val imMessage = message.rawMessage ?: createIMMessage(message, quotedRawMessage)
        if (imMessage == null) {
            // The failure is reported only to the completion handler; no send notification is
            // posted for a message that was never built.
            completion?.onFailure(6017, "Failed to create im message")
            return
        }

        val receiver = ChatUtil.getUserID(conversationID)
        val groupID = ChatUtil.getGroupID(conversationID)
        // Read receipts are requested only when asked for and the group is not a community group;
        // for example, asking in a community group gives false.
        imMessage.isNeedReadReceipt = message.needReadReceipt && !ChatUtil.isCommunityGroup(groupID)
        imMessage.isSupportMessageExtension = message.isExtensionEnabled
        // Converted here and passed to the SDK send call; the MessageInfo keeps the generic form.
        val convertedOfflinePushInfo = convertToOfflinePushInfo(message.offlinePushInfo)

        // The receiver falls back from the group ID to the user ID and then to an empty string. The
        // conversation type is worked out separately and ignores empty IDs.
        val uiMessage = message.copy(
            receiver = groupID ?: receiver ?: "",
            conversationType = when {
                // Group takes priority, matching the group-first receiver fallback above.
                !groupID.isNullOrEmpty() -> ConversationType.GROUP
                !receiver.isNullOrEmpty() -> ConversationType.C2C
                else -> ConversationType.UNKNOWN
            },
            needReadReceipt = imMessage.isNeedReadReceipt,
        )

        // The SDK returns the message ID synchronously, and the UI copy is completed with it after
        // this call.
        val msgID =
            V2TIMManager.getMessageManager().sendMessage(imMessage,
                receiver,
                groupID,
                /* priority = */ 2,
                onlineUserOnly,
                convertedOfflinePushInfo,
                object : V2TIMSendCallback<V2TIMMessage> {
                    // The callbacks copy uiMessage when they run, so they carry whatever ID,
                    // sender and status fields it holds at that moment.
                    override fun onSuccess(msg: V2TIMMessage?) {
                        // Prefers the message returned by the SDK and falls back to the locally
                        // built one when the SDK passes null.
                        val sentMessage = uiMessage.copy(status = MessageStatus.SEND_SUCCESS, rawMessage = msg ?: imMessage)
                        NotificationCenter.post(
                            "onMessageSendSuccess", mapOf(
                                "conversationID" to conversationID,
                                "messageID" to sentMessage.msgID,
                                "message" to sentMessage,
                            )
                        )
                        // The handler runs after the success notification has been posted.
                        completion?.onSuccess()
                    }

                    // A null error description becomes an empty string in both the notification
                    // and the handler.
                    override fun onError(code: Int, desc: String?) {
                        // Only the status changes; the failed copy keeps the local ID and fields.
                        val failedMessage = uiMessage.copy(status = MessageStatus.SEND_FAIL)
                        NotificationCenter.post(
                            "onMessageSendFailed", mapOf(
                                "conversationID" to conversationID,
                                "messageID" to failedMessage.msgID,
                                "message" to failedMessage,
                                "code" to code,
                                "desc" to (desc ?: ""),
                            )
                        )
                        // The SDK error code is passed to the caller unchanged.
                        completion?.onFailure(code, desc ?: "")
                    }

                    // Progress is posted as a notification only; the completion handler is not
                    // called here.
                    override fun onProgress(progress: Int) {
                        // Each progress event makes a new copy, so uiMessage itself never stores
                        // progress.
                        val progressMessage = uiMessage.copy(progress = progress)
                        NotificationCenter.post(
                            "onMessageSendProgress", mapOf(
                                "conversationID" to conversationID,
                                "messageID" to progressMessage.msgID,
                                "message" to progressMessage,
                                "progress" to progress,
                            )
                        )
                    }
                })

        // These fields are filled after the send call because the ID exists only once sendMessage
        // has returned.
        uiMessage.msgID = msgID!!
        // Marks the message as sent by the current user so it is shown on the local side.
        uiMessage.isSelf = true
        uiMessage.rawMessage = imMessage
        // The timestamp is read from the SDK message after the send call has been made.
        uiMessage.timestamp = imMessage.timestamp
        // SENDING is the status announced with onMessageSendBegin; the callbacks replace it in
        // their own copies.
        uiMessage.status = MessageStatus.SENDING
        // The sender is filled in only when a logged-in user is known; otherwise it stays as it
        // was.
        LoginStore.shared.loginState.loginUserInfo.value?.let {
            uiMessage.from = MessageSenderInfo(userID = it.userID, nickname = it.nickname, avatarURL = it.avatarURL)
        }
        // Unlike the other send notifications, this one has no separate messageID entry; the ID is
        // read from the message.
        NotificationCenter.post(
            "onMessageSendBegin", mapOf(
                "conversationID" to conversationID,
                "message" to uiMessage,
            )
        )
    }

    /**
     * Snapshots a message for quoting, turning a null timestamp or sequence into 0.
     */
    private fun MessageInfo.toLocalQuoteInfo(): MessageQuoteInfo {
        return MessageQuoteInfo(
            msgID = this.msgID,
            status = this.status,
            timestamp = this.timestamp ?: 0L,
            sequence = this.sequence ?: 0L,
            from = this.from,
            messageType = this.messageType,
            messagePayload = this.messagePayload,
        )
    }

    /**
     * Stores a payload in local SDK storage without sending it; mentions, quotes and push options
     * are never applied because options are null.
     */
    override fun insertLocalMessage(payload: SendMessagePayload, sender: String?, completion: CompletionHandler?) {
        // Conversion and building match the send path, so the same payloads fail to build here as
        // there.
        val message = convertPayloadToMessageInfo(payload, null)
        // Passing no quoted message keeps the inserted message unquoted.
        val imMessage = createIMMessage(message, null)
        // Failures are checked in a fixed order: the message build first, then the sender, then
        // the conversation ID.
        if (imMessage == null) {
            completion?.onFailure(6017, "Failed to create im message")
            return
        }

        val receiver = ChatUtil.getUserID(conversationID)
        val groupID = ChatUtil.getGroupID(conversationID)
        // A blank sender falls back to the logged-in user, so "  " becomes the current user's ID.
        val senderOrNull = sender?.takeIf { it.isNotBlank() }
            ?: LoginStore.shared.loginState.loginUserInfo.value?.userID
        // If neither a sender nor a logged-in user ID is available, the insert is refused before
        // any storage call.
        val senderUserID = senderOrNull?.takeIf { it.isNotEmpty() } ?: run {
            completion?.onFailure(6017, "sender is empty")
            return
        }

        // One callback serves both group and one-to-one inserts, since both report the same
        // result.
        val callback = object : V2TIMValueCallback<V2TIMMessage> {
            // The stored message is converted back to UI form, using the local one when the SDK
            // returns null, then announced before the handler is told.
            override fun onSuccess(insertedMessage: V2TIMMessage?) {
                val resultMessage = ChatUtil.convertToUIMessage(insertedMessage ?: imMessage)
                postMessageInserted(resultMessage)
                completion?.onSuccess()
            }

            // Errors go only to the handler; no insert notification is posted.
            override fun onError(code: Int, desc: String?) {
                completion?.onFailure(code, desc ?: "")
            }
        }

        when {
            // Group IDs take priority over user IDs, the same routing order used when sending.
            !groupID.isNullOrEmpty() -> {
                V2TIMManager.getMessageManager().insertGroupMessageToLocalStorage(
                    imMessage,
                    groupID,
                    senderUserID,
                    callback
                )
            }

            // Used only when there is no group ID and the user ID is non-empty.
            !receiver.isNullOrEmpty() -> {
                V2TIMManager.getMessageManager().insertC2CMessageToLocalStorage(
                    imMessage,
                    receiver,
                    senderUserID,
                    callback
                )
            }

            else -> {
                // A conversation ID that yields neither a group nor a user ID is rejected here,
                // even though the message was already built.
                completion?.onFailure(6017, "Invalid conversationID: $conversationID")
            }
        }
    }

    /**
     * Lenient integer reading for push extension values: numbers are truncated with toInt and
     * strings are parsed, with anything else giving null; as a member extension it is usable only
     * inside this class.
     */
    internal fun Any?.offlinePushIntOrNull(): Int? {
        return when (this) {
            is Number -> this.toInt()
            is String -> this.toIntOrNull()
            else -> null
        }
    }

    /**
     * Public entry point: options supply online-only delivery (default false) and the quoted SDK
     * message, which sendMessageInternal uses alongside the converted MessageInfo.
     */
    override fun sendMessage(payload: SendMessagePayload, option: SendMessageOption?, completion: CompletionHandler?) {
        val message = convertPayloadToMessageInfo(payload, option)
        val onlineUserOnly = option?.onlineUserOnly ?: false
        // The raw quoted message is what createQuoteMessageIfNeeded wraps; a quoted message
        // without one is sent unquoted.
        val quotedRawMessage = option?.quotedMessage?.rawMessage
        sendMessageInternal(message, onlineUserOnly, quotedRawMessage, completion)
    }

    /**
     * Sends an already built MessageInfo with no quote and normal delivery, reusing its SDK
     * message when it carries one.
     */
    internal fun sendPreparedMessage(message: MessageInfo, completion: CompletionHandler?) {
        sendMessageInternal(message, onlineUserOnly = false, quotedRawMessage = null, completion = completion)
    }
}
