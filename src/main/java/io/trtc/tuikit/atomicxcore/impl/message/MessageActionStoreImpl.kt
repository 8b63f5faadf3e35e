/*
 * Carries out actions on one wrapped MessageInfo through the IM SDK message manager: it pages a
 * group message's read and unread members and one reaction's users, adds and removes reactions,
 * downloads media, converts voice to text, translates text, and deletes, revokes, pins or edits
 * extensions. Each public action checks its input and the wrapped raw message, calls the SDK with
 * a callback and reports back through the given handler. Paged lists live in private
 * MutableStateFlows that are exposed read-only through state. Each first-page loader stores the
 * page size and the cursor that the matching load-more call reuses, so a first-page load has to
 * run before load-more. Download results and voice or translation text go out as
 * NotificationCenter events keyed by message ID; the wrapped message itself is not changed.
 */
package io.trtc.tuikit.atomicxcore.impl.message

import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMDownloadCallback
import com.tencent.imsdk.v2.V2TIMElem
import com.tencent.imsdk.v2.V2TIMGroupMessageReadMemberList
import com.tencent.imsdk.v2.V2TIMImageElem
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMMessageExtension
import com.tencent.imsdk.v2.V2TIMMessageExtensionResult
import com.tencent.imsdk.v2.V2TIMMessageReactionResult
import com.tencent.imsdk.v2.V2TIMMessageReactionUserResult
import com.tencent.imsdk.v2.V2TIMValueCallback

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationType
import io.trtc.tuikit.atomicxcore.api.group.GroupMember
import io.trtc.tuikit.atomicxcore.api.login.UserProfile
import io.trtc.tuikit.atomicxcore.api.message.AudioMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.FileMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.ImageMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.MediaQuality
import io.trtc.tuikit.atomicxcore.api.message.MergedMessageListCompletionHandler
import io.trtc.tuikit.atomicxcore.api.message.MessageActionState
import io.trtc.tuikit.atomicxcore.api.message.MessageActionStore
import io.trtc.tuikit.atomicxcore.api.message.MessageExtension
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessagePayload
import io.trtc.tuikit.atomicxcore.api.message.MessageQuoteInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageStatus
import io.trtc.tuikit.atomicxcore.api.message.MessageType
import io.trtc.tuikit.atomicxcore.api.message.VideoMessagePayload
import io.trtc.tuikit.atomicxcore.impl.common.AtomicMetrics
import io.trtc.tuikit.atomicxcore.impl.common.ChatUtil
import io.trtc.tuikit.atomicxcore.impl.common.DataReport
import io.trtc.tuikit.atomicxcore.impl.common.NotificationCenter

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 消息操作 Store 实现
 * 用于管理消息撤回、删除、置顶、已读状态查询、表情回应、媒体下载等功能
 */
class MessageActionStoreImpl(
    private val message: MessageInfo
) : MessageActionStore() {

    /**
     * Set on the first report, so each instance sends MESSAGE_ACTION metrics at most once, however
     * many actions run on it.
     */
    private var hasReported: Boolean = false

    /**
     * Called at the start of most public actions; loadMoreMembers, loadMoreReactionUsers,
     * removeReaction and deleteExtensions do not call it.
     */
    private fun reportAtomicMetricsIfNeeded() {
        if (hasReported) return
        hasReported = true
        DataReport.reportAtomicMetrics(AtomicMetrics.MESSAGE_ACTION)
    }

    // ==================== 已读状态查询 ====================

    // 分页状态
    private var nextSeqOfReadMembers = 0L
    /**
     * Each read or unread cursor holds the nextSeq from the last page received; the first-page
     * loaders always start from 0.
     */
    private var nextSeqOfUnreadMembers = 0L
    /**
     * Page sizes come from the count given to loadReadMembers or loadUnreadMembers.
     * loadMoreMembers reuses them, so they stay 0 until a first-page loader has been called.
     */
    private var countOfReadMembers = 0
    private var countOfUnreadMembers = 0
    /**
     * Cursor and page size for the reaction-user pager. They belong to whichever reaction
     * loadReactionUsers last selected.
     */
    private var nextSeqOfReactionUsers = 0
    private var countOfReactionUsers = 0

    /**
     * Coroutine scope on the IO dispatcher with its own Job. Only downloadMergedMessageList
     * launches in it, so its success callback runs on an IO thread.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO + Job())

    /**
     * Completes quotes in downloaded merged messages in place. It picks messages whose quote has a
     * msgID but no payload and looks up all quoted IDs in one findMessages call. A found quote
     * gets the full data; a missing one is marked DELETED. Example: messages quoting A, A and B,
     * where only A is found, cause one lookup of [A, B]. The first two messages get A's full quote
     * and the third gets status DELETED.
     */
    internal suspend fun fillQuoteInfoForMergedMessages(messages: List<MessageInfo>) {
        val mergedMessagesWithQuote = messages.filter { msg ->
            msg.quoteInfo?.let { quoteInfo ->
                quoteInfo.messagePayload == null && quoteInfo.msgID.isNotEmpty()
            } ?: false
        }
        
        // Returning here skips the SDK lookup when no quote needs filling.
        if (mergedMessagesWithQuote.isEmpty()) {
            return
        }
        
        // distinct() means a message quoted several times is looked up only once.
        val allQuoteMessageIDs = mergedMessagesWithQuote.mapNotNull { msg ->
            msg.quoteInfo?.msgID
        }.distinct()
        
        val quoteMessages = findMessages(allQuoteMessageIDs)
        // Found messages with no msgID are dropped. If two results share an ID, toMap keeps the
        // last one.
        val quoteMessagesMap = quoteMessages.mapNotNull { v2Msg ->
            val msgID = v2Msg.msgID ?: return@mapNotNull null
            msgID to v2Msg
        }.toMap()
        
        mergedMessagesWithQuote.forEach { msg ->
            val quoteInfo = msg.quoteInfo ?: return@forEach
            // findMessages turns an SDK error into an empty list, so after a failed lookup every
            // pending quote takes the DELETED branch.
            val v2QuoteMessage = quoteMessagesMap[quoteInfo.msgID]
            
            if (v2QuoteMessage != null) {
                val fullQuoteInfo = buildFullQuoteInfoForMerged(v2QuoteMessage, quoteInfo)
                msg.quoteInfo = fullQuoteInfo
            } else if (quoteInfo.status != MessageStatus.DELETED) {
                msg.quoteInfo = quoteInfo.copy(status = MessageStatus.DELETED)
            }
        }
    }

    /**
     * Fetches reactions for every message that has a raw SDK message in one call. It keeps only
     * per-message results with resultCode 0 and assigns their converted lists by msgID. A message
     * with no such result keeps its existing reactionList.
     */
    internal suspend fun fillReactionInfoForMergedMessages(messages: List<MessageInfo>) {
        val v2Messages = messages.mapNotNull { it.rawMessage }
        if (v2Messages.isEmpty()) {
            return
        }
        val reactions = getMessageReactions(v2Messages)
        val reactionsMap = reactions
            .filter { it.resultCode == 0 }
            .associate {
                // A successful result with a null reactionList becomes an empty list, so that
                // message's reactions are cleared. If msgIDs repeat, associate keeps the last
                // entry.
                it.messageID to ChatUtil.convertToMessageReactions(it.reactionList ?: emptyList())
            }
        // This return is taken when the call failed, because errors yield an empty list, or when
        // every result had a non-zero resultCode.
        if (reactionsMap.isEmpty()) {
            return
        }
        messages.forEach { messageInfo ->
            val list = reactionsMap[messageInfo.msgID] ?: return@forEach
            messageInfo.reactionList = list
        }
    }

    /**
     * Suspends until the SDK callback fires. An error resumes with an empty list, the same as a
     * lookup that found nothing, so callers cannot tell the two apart.
     */
    private suspend fun findMessages(messageIDList: List<String>): List<V2TIMMessage> {
        if (messageIDList.isEmpty()) {
            return emptyList()
        }
        return suspendCancellableCoroutine { continuation ->
            V2TIMManager.getMessageManager().findMessages(
                messageIDList,
                object : V2TIMValueCallback<List<V2TIMMessage>> {
                    override fun onSuccess(result: List<V2TIMMessage>?) {
                        continuation.resume(result ?: emptyList())
                    }

                    override fun onError(code: Int, desc: String?) {
                        continuation.resume(emptyList())
                    }
                }
            )
        }
    }

    /**
     * Suspends on the SDK reaction query for the given messages. An error or a null result resumes
     * with an empty list instead of throwing.
     */
    private suspend fun getMessageReactions(
        v2Messages: List<V2TIMMessage>
    ): List<V2TIMMessageReactionResult> {
        if (v2Messages.isEmpty()) {
            return emptyList()
        }
        return suspendCancellableCoroutine { continuation ->
            V2TIMManager.getMessageManager().getMessageReactions(
                v2Messages,
                10,
                object : V2TIMValueCallback<List<V2TIMMessageReactionResult>> {
                    override fun onSuccess(result: List<V2TIMMessageReactionResult>?) {
                        continuation.resume(result ?: emptyList())
                    }

                    override fun onError(code: Int, desc: String?) {
                        continuation.resume(emptyList())
                    }
                }
            )
        }
    }

    /**
     * Converts the found SDK message and copies its status, sender, type and payload into the
     * existing quote. Other quote fields, such as msgID, stay as they were.
     */
    private fun buildFullQuoteInfoForMerged(
        v2Message: V2TIMMessage,
        quoteInfo: MessageQuoteInfo
    ): MessageQuoteInfo {
        val fullQuoteMessage = ChatUtil.convertToUIMessage(v2Message)
        return quoteInfo.copy(
            status = fullQuoteMessage.status,
            from = fullQuoteMessage.from,
            messageType = fullQuoteMessage.messageType,
            messagePayload = fullQuoteMessage.messagePayload
        )
    }

    /**
     * Backing flows for the three pagers. Each hasMore flag starts true and is then set from the
     * inverse of the last page's isFinished.
     */
    private val _readMemberList = MutableStateFlow<List<GroupMember>>(emptyList())
    private val _hasMoreReadMembers = MutableStateFlow(true)
    private val _unreadMemberList = MutableStateFlow<List<GroupMember>>(emptyList())
    private val _hasMoreUnreadMembers = MutableStateFlow(true)
    private val _reactionUserList = MutableStateFlow<List<UserProfile>>(emptyList())
    private val _hasMoreReactionUsers = MutableStateFlow(true)

    // 当前正在加载的 reactionID（用于 loadMoreReactionUsers）
    private var currentReactionID = ""

    /**
     * Loads the first page of members who have read the message, using filter 0 and cursor 0. It
     * replaces the read list instead of appending and saves count for later loadMoreMembers(true)
     * calls. It fails without an SDK call when count is 0 or negative or when there is no raw
     * message.
     */
    override fun loadReadMembers(count: Int, completion: CompletionHandler?) {
        reportAtomicMetricsIfNeeded()
        if (count <= 0) {
            completion?.onFailure(6017, "count cannot be 0")
            return
        }
        val v2TIMMessage = message.rawMessage
        if (v2TIMMessage == null) {
            completion?.onFailure(6017, "Message not found for operation")
            return
        }
        // Stored before the request, so the page size is kept even if the request then fails.
        countOfReadMembers = count
        V2TIMManager.getMessageManager().getGroupMessageReadMemberList(
            v2TIMMessage,
            0,
            0L,
            count,
            object : V2TIMValueCallback<V2TIMGroupMessageReadMemberList> {
                override fun onSuccess(result: V2TIMGroupMessageReadMemberList?) {
                    if (result == null) {
                        completion?.onFailure(6017, "Result is null")
                        return
                    }
                    // The returned nextSeq becomes the cursor for the next loadMoreMembers(true)
                    // call.
                    nextSeqOfReadMembers = result.nextSeq
                    _readMemberList.value = result.memberInfoList?.map {
                        ChatUtil.convertToGroupMember(it)
                    } ?: emptyList()
                    // Example: a result with isFinished = true sets hasMore to false, and after
                    // that loadMoreMembers(true) succeeds without a request.
                    _hasMoreReadMembers.value = !result.isFinished
                    completion?.onSuccess()
                }

                override fun onError(code: Int, desc: String?) {
                    completion?.onFailure(code, desc ?: "")
                }
            }
        )
    }

    /**
     * Continues whichever pager isRead selects. If that pager is finished, it reports success
     * without a request. Otherwise it asks for the next page with the stored cursor and page size
     * and appends the result. Example: loadReadMembers(20) returns 20 members, nextSeq 57 and not
     * finished. loadMoreMembers(true) then asks from 57 for 20 more and the list grows to 40.
     */
    override fun loadMoreMembers(isRead: Boolean, completion: CompletionHandler?) {
        if (isRead && !_hasMoreReadMembers.value) {
            completion?.onSuccess()
            return
        } else if (!isRead && !_hasMoreUnreadMembers.value) {
            completion?.onSuccess()
            return
        }
        val v2TIMMessage = message.rawMessage
        if (v2TIMMessage == null) {
            completion?.onFailure(6017, "Message not found for operation")
            return
        }
        // The filter values match the first-page loaders: 0 for read members and 1 for unread.
        val filter = if (isRead) 0 else 1
        val nextSeq = if (isRead) nextSeqOfReadMembers else nextSeqOfUnreadMembers
        val count = if (isRead) countOfReadMembers else countOfUnreadMembers
        V2TIMManager.getMessageManager().getGroupMessageReadMemberList(
            v2TIMMessage,
            filter,
            nextSeq,
            count,
            object : V2TIMValueCallback<V2TIMGroupMessageReadMemberList> {
                override fun onSuccess(result: V2TIMGroupMessageReadMemberList?) {
                    if (result == null) {
                        completion?.onFailure(6017, "Result is null")
                        return
                    }
                    val newMembers = result.memberInfoList?.map {
                        ChatUtil.convertToGroupMember(it)
                    } ?: emptyList()
                    if (isRead) {
                        nextSeqOfReadMembers = result.nextSeq
                        // Concatenation builds a new list, so the StateFlow emits a new value.
                        // Members that appear again are not removed.
                        _readMemberList.value = _readMemberList.value + newMembers
                        _hasMoreReadMembers.value = !result.isFinished
                    } else {
                        nextSeqOfUnreadMembers = result.nextSeq
                        _unreadMemberList.value = _unreadMemberList.value + newMembers
                        _hasMoreUnreadMembers.value = !result.isFinished
                    }
                    completion?.onSuccess()
                }

                override fun onError(code: Int, desc: String?) {
                    completion?.onFailure(code, desc ?: "")
                }
            }
        )
    }

    /**
     * Same flow as loadReadMembers but with filter 1, filling the unread list and its cursor, page
     * size and hasMore flag.
     */
    override fun loadUnreadMembers(count: Int, completion: CompletionHandler?) {
        reportAtomicMetricsIfNeeded()
        if (count <= 0) {
            completion?.onFailure(6017, "count cannot be 0")
            return
        }
        val v2TIMMessage = message.rawMessage
        if (v2TIMMessage == null) {
            completion?.onFailure(6017, "Message not found for operation")
            return
        }
        countOfUnreadMembers = count
        V2TIMManager.getMessageManager().getGroupMessageReadMemberList(
            v2TIMMessage,
            1,
            0L,
            count,
            object : V2TIMValueCallback<V2TIMGroupMessageReadMemberList> {
                override fun onSuccess(result: V2TIMGroupMessageReadMemberList?) {
                    if (result == null) {
                        completion?.onFailure(6017, "Result is null")
                        return
                    }
                    nextSeqOfUnreadMembers = result.nextSeq
                    _unreadMemberList.value = result.memberInfoList?.map {
                        ChatUtil.convertToGroupMember(it)
                    } ?: emptyList()
                    _hasMoreUnreadMembers.value = !result.isFinished
                    completion?.onSuccess()
                }

                override fun onError(code: Int, desc: String?) {
                    completion?.onFailure(code, desc ?: "")
                }
            }
        )
    }

    /**
     * Starts from the message's current image payload, or an empty one if the payload is not an
     * image, and sets only the path for the requested quality. Example: STANDARD with path p
     * returns a copy with largeImagePath = p while the thumbnail and original paths stay the same.
     * The wrapped message is not changed.
     */
    private fun buildImagePayload(quality: MediaQuality, imagePath: String?): ImageMessagePayload {
        val payload = (message.messagePayload as? ImageMessagePayload) ?: ImageMessagePayload()
        return when (quality) {
            MediaQuality.THUMBNAIL -> payload.copy(thumbImagePath = imagePath)
            MediaQuality.STANDARD -> payload.copy(largeImagePath = imagePath)
            MediaQuality.ORIGINAL -> payload.copy(originalImagePath = imagePath)
        }
    }

    /**
     * Passes the current payload, or the default when there is none, to update. Every caller's
     * lambda returns its input unchanged when the type does not match, so a payload of another
     * type is posted as it is.
     */
    private fun buildPayload(defaultPayload: MessagePayload, update: (MessagePayload) -> MessagePayload): MessagePayload {
        val currentPayload = message.messagePayload ?: defaultPayload
        return update(currentPayload)
    }

    /**
     * Works out the local file path through ChatUtil.getActualMediaPath, which also reports
     * whether the file exists. If it exists, the new path is posted and success is reported
     * without a download. Otherwise the file is downloaded to that path and posted on success. A
     * path already in the payload is used in preference to the SDK element's path.
     */
    private fun downloadFileMedia(v2TIMMessage: V2TIMMessage, completion: CompletionHandler?) {
        val fileElem = v2TIMMessage.fileElem
        if (fileElem == null) {
            completion?.onFailure(6017, "File resource not found")
            return
        }
        // isExist is read right after getActualMediaPath returns, so only a value its callback
        // sets during the call counts. If it stays false, a download follows.
        var isExist = false
        val sourcePath = (message.messagePayload as? FileMessagePayload)?.filePath ?: fileElem.path
        val filePath = ChatUtil.getActualMediaPath(
            MessageType.FILE,
            sourcePath,
            fileElem.uuid,
            fileElem.fileName
        ) { exists -> isExist = exists }
        if (!isExist) {
            fileElem.downloadFile(filePath, object : V2TIMDownloadCallback {
                override fun onProgress(progressInfo: V2TIMElem.V2ProgressInfo) {
                    updateDownloadProgress(progressInfo)
                }

                override fun onSuccess() {
                    postMessageMediaDownload(null, buildPayload(FileMessagePayload()) {
                        (it as? FileMessagePayload)?.copy(filePath = filePath) ?: it
                    })
                    completion?.onSuccess()
                }

                // Progress is reset to 0 on failure, so listeners do not keep showing a partial
                // percentage.
                override fun onError(code: Int, desc: String) {
                    postMessageMediaDownloadProgress(0)
                    completion?.onFailure(code, desc)
                }
            })
        } else {
            postMessageMediaDownload(null, buildPayload(FileMessagePayload()) {
                (it as? FileMessagePayload)?.copy(filePath = filePath) ?: it
            })
            completion?.onSuccess()
        }
    }

    /**
     * Maps the quality to the SDK image type and to the payload path for that size. It then takes
     * the first image of that type from the message, fails if there is none, and downloads it
     * unless the resolved file already exists. The posted event carries the quality, so listeners
     * know which size changed.
     */
    private fun downloadImageMedia(
        v2TIMMessage: V2TIMMessage,
        quality: MediaQuality,
        completion: CompletionHandler?
    ) {
        val imageType = when (quality) {
            MediaQuality.THUMBNAIL -> V2TIMImageElem.V2TIM_IMAGE_TYPE_THUMB
            MediaQuality.STANDARD -> V2TIMImageElem.V2TIM_IMAGE_TYPE_LARGE
            MediaQuality.ORIGINAL -> V2TIMImageElem.V2TIM_IMAGE_TYPE_ORIGIN
        }
        val sourcePath = when (quality) {
            MediaQuality.THUMBNAIL -> (message.messagePayload as? ImageMessagePayload)?.thumbImagePath
            MediaQuality.STANDARD -> (message.messagePayload as? ImageMessagePayload)?.largeImagePath
            MediaQuality.ORIGINAL -> (message.messagePayload as? ImageMessagePayload)?.originalImagePath
        }
        val imageElem = v2TIMMessage.imageElem
        val imageList = imageElem?.imageList ?: emptyList()
        // A message without an image element gives an empty list here, which leads to the "Image
        // resource not found" failure below.
        val image = imageList.firstOrNull { it.type == imageType }
        if (image == null) {
            completion?.onFailure(6017, "Image resource not found")
            return
        }
        var isExist = false
        val imagePath = ChatUtil.getActualMediaPath(
            MessageType.IMAGE,
            sourcePath,
            image.uuid,
            imagePrefix(image.type)
        ) { exists -> isExist = exists }
        if (!isExist) {
            image.downloadImage(imagePath, object : V2TIMDownloadCallback {
                override fun onProgress(progressInfo: V2TIMElem.V2ProgressInfo) {
                    updateDownloadProgress(progressInfo)
                }

                override fun onSuccess() {
                    postMessageMediaDownload(quality, buildImagePayload(quality, imagePath))
                    completion?.onSuccess()
                }

                override fun onError(code: Int, desc: String) {
                    postMessageMediaDownloadProgress(0)
                    completion?.onFailure(code, desc)
                }
            })
        } else {
            postMessageMediaDownload(quality, buildImagePayload(quality, imagePath))
            completion?.onSuccess()
        }
    }

    /**
     * Same exists-or-download flow as downloadFileMedia, for the sound element. No name is passed
     * and the posted quality is null.
     */
    private fun downloadSoundMedia(v2TIMMessage: V2TIMMessage, completion: CompletionHandler?) {
        val soundElem = v2TIMMessage.soundElem
        if (soundElem == null) {
            completion?.onFailure(6017, "Sound resource not found")
            return
        }
        var isExist = false
        val sourcePath = (message.messagePayload as? AudioMessagePayload)?.audioPath ?: soundElem.path
        val soundPath = ChatUtil.getActualMediaPath(
            MessageType.AUDIO,
            sourcePath,
            soundElem.uuid,
            null
        ) { exists -> isExist = exists }
        if (!isExist) {
            soundElem.downloadSound(soundPath, object : V2TIMDownloadCallback {
                override fun onProgress(progressInfo: V2TIMElem.V2ProgressInfo) {
                    updateDownloadProgress(progressInfo)
                }

                override fun onSuccess() {
                    postMessageMediaDownload(null, buildPayload(AudioMessagePayload()) {
                        (it as? AudioMessagePayload)?.copy(audioPath = soundPath) ?: it
                    })
                    completion?.onSuccess()
                }

                override fun onError(code: Int, desc: String) {
                    postMessageMediaDownloadProgress(0)
                    completion?.onFailure(code, desc)
                }
            })
        } else {
            postMessageMediaDownload(null, buildPayload(AudioMessagePayload()) {
                (it as? AudioMessagePayload)?.copy(audioPath = soundPath) ?: it
            })
            completion?.onSuccess()
        }
    }

    /**
     * Resolves the full video path, preferring the payload's videoPath, and posts at once if the
     * file exists. Otherwise it downloads through the wrapped message's video element rather than
     * anything passed in. The quality given by downloadVideoMedia, STANDARD, ORIGINAL or null, is
     * forwarded unchanged in the event.
     */
    private fun downloadVideoFile(
        videoUUID: String?,
        sourceVideoPath: String?,
        quality: MediaQuality?,
        completion: CompletionHandler?
    ) {
        var isExist = false
        val sourcePath = (message.messagePayload as? VideoMessagePayload)?.videoPath ?: sourceVideoPath
        val videoPath = ChatUtil.getActualMediaPath(
            MessageType.VIDEO,
            sourcePath,
            videoUUID,
            null
        ) { exists -> isExist = exists }
        if (isExist) {
            postMessageMediaDownload(quality, buildPayload(VideoMessagePayload()) {
                (it as? VideoMessagePayload)?.copy(videoPath = videoPath) ?: it
            })
            completion?.onSuccess()
            return
        }
        // The failure at the end is reached only when the wrapped raw message has no video element
        // at this point.
        val videoElem = message.rawMessage?.videoElem
        if (videoElem != null) {
            videoElem.downloadVideo(videoPath, object : V2TIMDownloadCallback {
                override fun onProgress(progressInfo: V2TIMElem.V2ProgressInfo) {
                    updateDownloadProgress(progressInfo)
                }

                override fun onSuccess() {
                    postMessageMediaDownload(quality, buildPayload(VideoMessagePayload()) {
                        (it as? VideoMessagePayload)?.copy(videoPath = videoPath) ?: it
                    })
                    completion?.onSuccess()
                }

                override fun onError(code: Int, desc: String) {
                    postMessageMediaDownloadProgress(0)
                    completion?.onFailure(code, desc)
                }
            })
            return
        }
        completion?.onFailure(6017, "Video resource not found")
    }

    /**
     * THUMBNAIL goes to the snapshot download; every other quality, including null, downloads the
     * full video.
     */
    private fun downloadVideoMedia(
        v2TIMMessage: V2TIMMessage,
        quality: MediaQuality?,
        completion: CompletionHandler?
    ) {
        val videoElem = v2TIMMessage.videoElem
        if (videoElem == null) {
            completion?.onFailure(6017, "Video resource not found")
            return
        }
        if (quality == MediaQuality.THUMBNAIL) {
            downloadVideoSnapshot(videoElem.snapshotUUID, videoElem.snapshotPath, completion)
            return
        }
        downloadVideoFile(videoElem.videoUUID, videoElem.videoPath, quality, completion)
    }

    /**
     * Mirrors downloadVideoFile for the snapshot, using the snapshot UUID and path and writing
     * videoSnapshotPath. The event always carries THUMBNAIL, whatever path led here.
     */
    private fun downloadVideoSnapshot(snapshotUUID: String?, sourceSnapshotPath: String?, completion: CompletionHandler?) {
        var isExist = false
        val sourcePath = (message.messagePayload as? VideoMessagePayload)?.videoSnapshotPath ?: sourceSnapshotPath
        val snapshotPath = ChatUtil.getActualMediaPath(
            MessageType.VIDEO,
            sourcePath,
            snapshotUUID,
            null
        ) { exists -> isExist = exists }
        if (isExist) {
            postMessageMediaDownload(MediaQuality.THUMBNAIL, buildPayload(VideoMessagePayload()) {
                (it as? VideoMessagePayload)?.copy(videoSnapshotPath = snapshotPath) ?: it
            })
            completion?.onSuccess()
            return
        }
        val videoElem = message.rawMessage?.videoElem
        if (videoElem != null) {
            videoElem.downloadSnapshot(snapshotPath, object : V2TIMDownloadCallback {
                override fun onProgress(progressInfo: V2TIMElem.V2ProgressInfo) {
                    updateDownloadProgress(progressInfo)
                }

                override fun onSuccess() {
                    postMessageMediaDownload(MediaQuality.THUMBNAIL, buildPayload(VideoMessagePayload()) {
                        (it as? VideoMessagePayload)?.copy(videoSnapshotPath = snapshotPath) ?: it
                    })
                    completion?.onSuccess()
                }

                override fun onError(code: Int, desc: String) {
                    postMessageMediaDownloadProgress(0)
                    completion?.onFailure(code, desc)
                }
            })
            return
        }
        completion?.onFailure(6017, "Video snapshot resource not found")
    }

    /**
     * Fetches the next page of users for the reaction chosen by the last loadReactionUsers, using
     * the stored cursor and page size, and appends the results. Before any loadReactionUsers call,
     * hasMore is still true and currentReactionID is empty, so this fails with the hint instead of
     * querying.
     */
    override fun loadMoreReactionUsers(completion: CompletionHandler?) {
        if (!_hasMoreReactionUsers.value) {
            completion?.onSuccess()
            return
        }
        if (currentReactionID.isEmpty()) {
            completion?.onFailure(6017, "Please call loadReactionUsers first")
            return
        }
        val v2TIMMessage = message.rawMessage
        if (v2TIMMessage == null) {
            completion?.onFailure(6017, "Message not found for operation")
            return
        }

        V2TIMManager.getMessageManager().getAllUserListOfMessageReaction(
            v2TIMMessage,
            currentReactionID,
            nextSeqOfReactionUsers,
            countOfReactionUsers,
            object : V2TIMValueCallback<V2TIMMessageReactionUserResult> {
                override fun onSuccess(result: V2TIMMessageReactionUserResult?) {
                    if (result == null) {
                        completion?.onFailure(6017, "Result is null")
                        return
                    }
                    nextSeqOfReactionUsers = result.nextSeq
                    val newUsers = result.userInfoList?.map {
                        ChatUtil.convertToUserProfile(it)
                    }
                    // Empty or null pages leave the list as it is, so no new value is emitted. The
                    // cursor and hasMore flag are still updated.
                    if (!newUsers.isNullOrEmpty()) {
                        _reactionUserList.value = _reactionUserList.value + newUsers
                    }
                    _hasMoreReactionUsers.value = !result.isFinished
                    completion?.onSuccess()
                }

                override fun onError(code: Int, desc: String?) {
                    completion?.onFailure(code, desc ?: "")
                }
            }
        )
    }

    /**
     * Forwards to the SDK and reports the outcome. The reaction user list is not changed; it
     * updates only when it is loaded again.
     */
    override fun addReaction(reactionID: String, completion: CompletionHandler?) {
        reportAtomicMetricsIfNeeded()
        if (reactionID.isEmpty()) {
            completion?.onFailure(6017, "reactionID cannot be empty")
            return
        }
        val v2TIMMessage = message.rawMessage
        if (v2TIMMessage == null) {
            completion?.onFailure(6017, "Message not found for operation")
            return
        }
        V2TIMManager.getMessageManager().addMessageReaction(v2TIMMessage, reactionID, object : V2TIMCallback {
            override fun onSuccess() {
                completion?.onSuccess()
            }

            override fun onError(code: Int, desc: String?) {
                completion?.onFailure(code, desc ?: "")
            }
        })
    }

    /**
     * Same as addReaction but removes the reaction; it does not report metrics.
     */
    override fun removeReaction(reactionID: String, completion: CompletionHandler?) {
        if (reactionID.isEmpty()) {
            completion?.onFailure(6017, "reactionID cannot be empty")
            return
        }
        val v2TIMMessage = message.rawMessage
        if (v2TIMMessage == null) {
            completion?.onFailure(6017, "Message not found for operation")
            return
        }
        V2TIMManager.getMessageManager().removeMessageReaction(v2TIMMessage, reactionID, object : V2TIMCallback {
            override fun onSuccess() {
                completion?.onSuccess()
            }

            override fun onError(code: Int, desc: String?) {
                completion?.onFailure(code, desc ?: "")
            }
        })
    }

    /**
     * Read-only views of the six backing flows, built once at construction. Observers see each new
     * list the pagers assign.
     */
    override val state: MessageActionState = MessageActionState(
        readMemberList = _readMemberList.asStateFlow(),
        hasMoreReadMembers = _hasMoreReadMembers.asStateFlow(),
        unreadMemberList = _unreadMemberList.asStateFlow(),
        hasMoreUnreadMembers = _hasMoreUnreadMembers.asStateFlow(),
        reactionUserList = _reactionUserList.asStateFlow(),
        hasMoreReactionUsers = _hasMoreReactionUsers.asStateFlow()
    )

    /**
     * Gives the name prefix for an SDK image type. Unknown types get an empty prefix.
     */
    private fun imagePrefix(imageType: Int): String {
        return when (imageType) {
            V2TIMImageElem.V2TIM_IMAGE_TYPE_ORIGIN -> "origin_"
            V2TIMImageElem.V2TIM_IMAGE_TYPE_THUMB -> "thumb_"
            V2TIMImageElem.V2TIM_IMAGE_TYPE_LARGE -> "large_"
            else -> ""
        }
    }

    /**
     * Reports the same failure as the inline checks when there is no raw message and returns
     * false. delete, pin and revoke return at once on false.
     */
    private fun isMessageValid(completion: CompletionHandler?): Boolean {
        val isValid = message.rawMessage != null
        if (!isValid) {
            completion?.onFailure(6017, "Message not found for operation")
        }
        return isValid
    }

    /**
     * The elvis `?: return` exits the whole function before posting, so a null payload sends no
     * event. Every caller in this class passes a non-null payload.
     */
    private fun postMessageMediaDownload(quality: MediaQuality?, payload: MessagePayload?) {
        NotificationCenter.post(
            "message_media_download",
            MessageMediaDownloadEventData(
                messageID = message.msgID,
                quality = quality,
                messagePayload = payload ?: return
            )
        )
    }

    /**
     * Values are clamped to 0..100 before posting, so listeners never get an out-of-range
     * percentage.
     */
    private fun postMessageMediaDownloadProgress(downloadMediaProgress: Int) {
        NotificationCenter.post(
            "message_media_download_progress",
            MessageMediaDownloadProgressEventData(
                messageID = message.msgID,
                downloadMediaProgress = downloadMediaProgress.coerceIn(0, 100)
            )
        )
    }

    /**
     * Turns SDK byte counts into a whole percentage and skips reports whose total is unknown or 0.
     * Example: 750 of 1000 gives 75. 1000 of 1000 gives 100, which is capped to 99, so progress
     * callbacks never post 100; the finished state comes from the media download event instead.
     */
    private fun updateDownloadProgress(progressInfo: V2TIMElem.V2ProgressInfo) {
        val total = progressInfo.totalSize
        if (total <= 0) return

        val current = progressInfo.currentSize
        val progress = ((current * 100) / total).toInt().coerceIn(0, 99)
        postMessageMediaDownloadProgress(progress)
    }

    /**
     * Requires a msgID, a raw message, the AUDIO type and a sound element. It first looks in the
     * raw message's localCustomData JSON for a non-empty "voice_to_text" string. If one is found,
     * it posts that text and succeeds with no SDK call; otherwise it asks the sound element to
     * convert. Both paths post the same event shape, including the language that was passed in.
     */
    override fun convertVoiceToText(language: String, completion: CompletionHandler?) {
        reportAtomicMetricsIfNeeded()
        val messageID = message.msgID
        if (messageID.isNullOrEmpty()) {
            completion?.onFailure(6017, "Message ID not found")
            return
        }
        val v2TIMMessage = message.rawMessage
        if (v2TIMMessage == null) {
            completion?.onFailure(6017, "Message not found for operation")
            return
        }
        val soundElem = v2TIMMessage.soundElem
        if (message.messageType != MessageType.AUDIO || soundElem == null) {
            completion?.onFailure(6017, "This is not a voice message")
            return
        }
        // Malformed JSON or a missing key is swallowed and falls through to the SDK conversion, so
        // a bad cache never fails the call.
        try {
            val localCustomData = v2TIMMessage.localCustomData
            if (!localCustomData.isNullOrEmpty()) {
                val jsonObject = org.json.JSONObject(localCustomData)
                val cached = jsonObject.optString("voice_to_text", "")
                if (cached.isNotEmpty()) {
                    NotificationCenter.post(
                        "voice_convert_to_text",
                        mapOf(
                            "messageID" to messageID,
                            "language" to language,
                            "asrText" to cached
                        )
                    )
                    completion?.onSuccess()
                    return
                }
            }
        } catch (_: Exception) {
        }
        soundElem.convertVoiceToText(language, object : V2TIMValueCallback<String> {
            // A null result is posted as an empty string and the call still reports success.
            override fun onSuccess(result: String?) {
                NotificationCenter.post(
                    "voice_convert_to_text",
                    mapOf(
                        "messageID" to messageID,
                        "language" to language,
                        "asrText" to (result ?: "")
                    )
                )
                completion?.onSuccess()
            }

            override fun onError(code: Int, desc: String?) {
                completion?.onFailure(code, desc ?: "")
            }
        })
    }

    /**
     * After the validity check, sends the raw message to the SDK delete as a one-item list. No
     * local state or event is changed here.
     */
    override fun delete(completion: CompletionHandler?) {
        reportAtomicMetricsIfNeeded()
        if (!isMessageValid(completion)) return
        val messageID = message.msgID
        val v2Message = message.rawMessage
        V2TIMManager.getMessageManager().deleteMessages(
            listOf(v2Message),
            object : V2TIMCallback {
                override fun onSuccess() {
                    completion?.onSuccess()
                }

                override fun onError(code: Int, desc: String?) {
                    completion?.onFailure(code, desc ?: "")
                }
            }
        )
    }

    /**
     * Forwards the keys list, which may be null, to the SDK. It does not report metrics.
     */
    override fun deleteExtensions(keys: List<String>?, completion: CompletionHandler?) {
        val v2TIMMessage = message.rawMessage
        if (v2TIMMessage == null) {
            completion?.onFailure(6017, "Message not found for operation")
            return
        }

        V2TIMManager.getMessageManager().deleteMessageExtensions(
            v2TIMMessage,
            keys,
            object : V2TIMValueCallback<List<V2TIMMessageExtensionResult>> {
                // The per-key results are not inspected. Success means only that the SDK call
                // itself succeeded.
                override fun onSuccess(result: List<V2TIMMessageExtensionResult>?) {
                    completion?.onSuccess()
                }

                override fun onError(code: Int, desc: String?) {
                    completion?.onFailure(code, desc ?: "")
                }
            }
        )
    }

    /**
     * Chooses the download by message type. Images default to ORIGINAL when quality is null, video
     * keeps null (the full video), and audio and file downloads ignore quality. Other types fail
     * without an SDK call.
     */
    override fun downloadMedia(quality: MediaQuality?, completion: CompletionHandler?) {
        reportAtomicMetricsIfNeeded()
        val v2TIMMessage = message.rawMessage
        if (v2TIMMessage == null) {
            completion?.onFailure(6017, "Message not found for operation")
            return
        }

        when (message.messageType) {
            MessageType.IMAGE -> downloadImageMedia(v2TIMMessage, quality ?: MediaQuality.ORIGINAL, completion)
            MessageType.VIDEO -> downloadVideoMedia(v2TIMMessage, quality, completion)
            MessageType.AUDIO -> downloadSoundMedia(v2TIMMessage, completion)
            MessageType.FILE -> downloadFileMedia(v2TIMMessage, completion)
            else -> completion?.onFailure(6017, "Unsupported message type for download")
        }
    }

    /**
     * Works only on a merger element. It converts each downloaded message, then on ioScope fills
     * reactions and then quotes on those same objects before completing. The success callback runs
     * on an IO thread and the error callback on the SDK's callback thread.
     */
    override fun downloadMergedMessageList(
        completion: MergedMessageListCompletionHandler
    ) {
        reportAtomicMetricsIfNeeded()
        val v2TIMMessage = message.rawMessage
        if (v2TIMMessage == null) {
            completion.onFailure(6017, "Message not found for operation")
            return
        }

        if (v2TIMMessage.elemType == V2TIMMessage.V2TIM_ELEM_TYPE_MERGER && v2TIMMessage.mergerElem != null) {
            v2TIMMessage.mergerElem.downloadMergerMessage(object : V2TIMValueCallback<List<V2TIMMessage>> {
                override fun onSuccess(v2MessageList: List<V2TIMMessage>?) {
                    val newMessageList = v2MessageList?.map {
                        ChatUtil.convertToUIMessage(it)
                    } ?: emptyList()

                    ioScope.launch {
                        // An empty download completes right away, without the reaction or quote
                        // lookups.
                        if (newMessageList.isEmpty()) {
                            completion.onSuccess(emptyList())
                            return@launch
                        }
                        // The two fills run one after the other, and the completion waits for
                        // both. Their lookup errors become empty results inside the helpers, so
                        // this path always ends in onSuccess.
                        fillReactionInfoForMergedMessages(newMessageList)
                        fillQuoteInfoForMergedMessages(newMessageList)

                        completion.onSuccess(newMessageList)
                    }
                }

                override fun onError(code: Int, desc: String?) {
                    completion.onFailure(code, desc ?: "")
                }
            })
        } else {
            completion.onFailure(6017, "Not a merged message")
        }
    }

    /**
     * Selects the reaction for paging, stores it with the page size, and loads the first page from
     * cursor 0. That page replaces the user list. Invalid input or a missing raw message fails
     * before any state is touched.
     */
    override fun loadReactionUsers(reactionID: String, count: Int, completion: CompletionHandler?) {
        reportAtomicMetricsIfNeeded()
        if (reactionID.isEmpty()) {
            completion?.onFailure(6017, "reactionID cannot be empty")
            return
        }
        if (count <= 0) {
            completion?.onFailure(6017, "count cannot be 0")
            return
        }
        val v2TIMMessage = message.rawMessage
        if (v2TIMMessage == null) {
            completion?.onFailure(6017, "Message not found for operation")
            return
        }
        // Stored before the request, so a later loadMoreReactionUsers follows this reaction even
        // if this request fails.
        currentReactionID = reactionID
        countOfReactionUsers = count

        V2TIMManager.getMessageManager().getAllUserListOfMessageReaction(
            v2TIMMessage,
            reactionID,
            0,
            count,
            object : V2TIMValueCallback<V2TIMMessageReactionUserResult> {
                override fun onSuccess(result: V2TIMMessageReactionUserResult?) {
                    if (result == null) {
                        completion?.onFailure(6017, "Result is null")
                        return
                    }
                    nextSeqOfReactionUsers = result.nextSeq
                    val users = result.userInfoList?.map {
                        ChatUtil.convertToUserProfile(it)
                    } ?: emptyList()
                    _reactionUserList.value = users
                    _hasMoreReactionUsers.value = !result.isFinished
                    completion?.onSuccess()
                }

                override fun onError(code: Int, desc: String?) {
                    completion?.onFailure(code, desc ?: "")
                }
            }
        )
    }

    /**
     * Pins or unpins, as isPinned is passed through, and only in group conversations, where the
     * group ID is taken from message.to. A non-group message or an empty target fails without an
     * SDK call.
     */
    override fun pin(isPinned: Boolean, completion: CompletionHandler?) {
        reportAtomicMetricsIfNeeded()
        if (!isMessageValid(completion)) return
        val messageID = message.msgID
        val v2TIMMessage = message.rawMessage
        val groupID = if (message.conversationType == ConversationType.GROUP) {
            message.to
        } else {
            null
        }

        if (groupID.isNullOrEmpty()) {
            completion?.onFailure(6017, "Only group messages can be pinned")
            return
        }

        V2TIMManager.getMessageManager().pinGroupMessage(
            groupID,
            v2TIMMessage,
            isPinned,
            object : V2TIMCallback {
                override fun onSuccess() {
                    completion?.onSuccess()
                }

                override fun onError(code: Int, desc: String?) {
                    completion?.onFailure(code, desc ?: "")
                }
            }
        )
    }

    /**
     * After the validity check, forwards the raw message to the SDK revoke and reports the
     * outcome. No local state or event is changed here.
     */
    override fun revoke(completion: CompletionHandler?) {
        reportAtomicMetricsIfNeeded()
        if (!isMessageValid(completion)) return
        val messageID = message.msgID
        val v2Message = message.rawMessage
        V2TIMManager.getMessageManager().revokeMessage(
            v2Message,
            object : V2TIMCallback {
                override fun onSuccess() {
                    completion?.onSuccess()
                }

                override fun onError(code: Int, desc: String?) {
                    completion?.onFailure(code, desc ?: "")
                }
            }
        )
    }

    /**
     * Rejects an empty list, copies each key and value into an SDK extension object, and sends
     * them in one call. The per-item results are not checked.
     */
    override fun setExtensions(extensions: List<MessageExtension>, completion: CompletionHandler?) {
        reportAtomicMetricsIfNeeded()
        if (extensions.isEmpty()) {
            completion?.onFailure(6017, "extensions cannot be empty")
            return
        }
        val v2TIMMessage = message.rawMessage
        if (v2TIMMessage == null) {
            completion?.onFailure(6017, "Message not found for operation")
            return
        }

        // 转换为 V2TIMMessageExtension 列表
        val v2Extensions = extensions.map { ext ->
            V2TIMMessageExtension().apply {
                extensionKey = ext.extensionKey
                extensionValue = ext.extensionValue
            }
        }

        V2TIMManager.getMessageManager().setMessageExtensions(
            v2TIMMessage,
            v2Extensions,
            object : V2TIMValueCallback<List<V2TIMMessageExtensionResult>> {
                override fun onSuccess(result: List<V2TIMMessageExtensionResult>?) {
                    completion?.onSuccess()
                }

                override fun onError(code: Int, desc: String?) {
                    completion?.onFailure(code, desc ?: "")
                }
            }
        )
    }

    /**
     * Requires source texts, a target language, a msgID and a raw message. It first tries the
     * translation cached in localCustomData, which is used only when the cached language equals
     * targetLanguage and the cached object is not empty. On a cache hit it posts that map and
     * skips the SDK. Otherwise it calls the SDK translation, passing sourceLanguage through even
     * when it is null.
     */
    override fun translateText(
        sourceTextList: List<String>,
        sourceLanguage: String?,
        targetLanguage: String,
        completion: CompletionHandler?
    ) {
        reportAtomicMetricsIfNeeded()
        if (sourceTextList.isEmpty()) {
            completion?.onFailure(6017, "sourceTextList cannot be empty")
            return
        }
        if (targetLanguage.isEmpty()) {
            completion?.onFailure(6017, "targetLanguage cannot be empty")
            return
        }
        val messageID = message.msgID
        if (messageID.isNullOrEmpty()) {
            completion?.onFailure(6017, "Message ID not found")
            return
        }
        val v2TIMMessage = message.rawMessage
        if (v2TIMMessage == null) {
            completion?.onFailure(6017, "Message not found for operation")
            return
        }

        try {
            val localCustomData = v2TIMMessage.localCustomData
            if (!localCustomData.isNullOrEmpty()) {
                val jsonObject = org.json.JSONObject(localCustomData)
                val translationObject = jsonObject.optJSONObject("text_translation")
                val cachedLanguage = jsonObject.optString("text_translation_language", "")

                if (translationObject != null &&
                    translationObject.length() > 0 &&
                    cachedLanguage == targetLanguage
                ) {
                    // linkedMapOf keeps entries in the order keys() returns them. A value that is
                    // missing or null becomes "".
                    val translatedMap = linkedMapOf<String, String>()
                    val iterator = translationObject.keys()
                    while (iterator.hasNext()) {
                        val key = iterator.next()
                        translatedMap[key] = translationObject.optString(key, "")
                    }
                    if (translatedMap.isNotEmpty()) {
                        NotificationCenter.post(
                            "message_translate",
                            mapOf(
                                "messageID" to messageID,
                                "targetLanguage" to targetLanguage,
                                "translatedTextMap" to translatedMap
                            )
                        )
                        completion?.onSuccess()
                        return
                    }
                }
            }
        } catch (_: Exception) {
        }

        V2TIMManager.getMessageManager().translateText(
            sourceTextList,
            sourceLanguage,
            targetLanguage,
            object : V2TIMValueCallback<HashMap<String, String>> {
                // A null result is posted as an empty map and the call still reports success.
                override fun onSuccess(result: HashMap<String, String>?) {
                    NotificationCenter.post(
                        "message_translate",
                        mapOf(
                            "messageID" to messageID,
                            "targetLanguage" to targetLanguage,
                            "translatedTextMap" to (result ?: emptyMap<String, String>())
                        )
                    )
                    completion?.onSuccess()
                }

                override fun onError(code: Int, desc: String?) {
                    completion?.onFailure(code, desc ?: "")
                }
            }
        )
    }
}
