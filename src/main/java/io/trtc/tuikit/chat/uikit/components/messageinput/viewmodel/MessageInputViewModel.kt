/*
 * Holds the input state of one conversation and turns input into sent messages. The constructor
 * splits the conversation ID into a group or peer ID. It starts collectors that mirror the login
 * user and the conversation title, and it requests the conversation info once. Text, voice, video
 * and file sends pass through sendChecked. That method reads the cached group send permission, so
 * refreshGroupSendPermission has to run before a group mute can block anything. Files and video
 * snapshots are written under the app's files directory, and rotated images go to the cache
 * directory.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tencent.imsdk.v2.V2TIMManager
import io.trtc.tuikit.atomicx.widget.basicwidget.toast.AtomicToast
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationInfo
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationListStore
import io.trtc.tuikit.atomicxcore.api.conversation.GetConversationInfoCompletionHandler
import io.trtc.tuikit.atomicxcore.api.group.GroupMember
import io.trtc.tuikit.atomicxcore.api.group.GroupMemberFilterRole
import io.trtc.tuikit.atomicxcore.api.group.GroupMemberStore
import io.trtc.tuikit.atomicxcore.api.login.LoginStore
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageInputStore
import io.trtc.tuikit.atomicxcore.api.message.SendMessageOption
import io.trtc.tuikit.atomicxcore.api.message.SendMessagePayload
import io.trtc.tuikit.chat.uikit.R
import io.trtc.tuikit.chat.uikit.components.common.ConversationIDUtil
import io.trtc.tuikit.chat.uikit.components.common.GroupSendPermission
import io.trtc.tuikit.chat.uikit.components.config.AppBuilderConfig
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * Byte ceilings: 28 MiB here, 10 MiB for GIFs, and 100 MiB each for files and videos.
 * sendFileMessage and SendVideoMessageAction compare with a strict greater-than, so a file of
 * exactly 100 MiB passes.
 */
const val IMAGE_MAX_SIZE = 28 * 1024 * 1024

const val GIF_IMAGE_MAX_SIZE = 10 * 1024 * 1024

const val FILE_MAX_SIZE = 100 * 1024 * 1024

const val VIDEO_MAX_SIZE = 100 * 1024 * 1024

/**
 * Voice recording bounds in milliseconds: 2 s minimum and 60 s maximum.
 */
const val AUDIO_MIN_RECORD_TIME: Int = 2000

const val AUDIO_MAX_RECORD_TIME: Int = 60000

/**
 * The signed-in user as the input sees them. The IM service reports no account-wide mute, so
 * isForbidden is set only by [MessageInputViewModel.setLoginUserForbidden].
 */
data class InputLoginUserInfo(
    val userID: String,
    val isForbidden: Boolean = false,
)

/** Size, name and extension of local files. */
class AttachmentFileResolver {
    /**
     * Returns 0 for a null path, a missing path or a directory, so a result of 0 cannot tell an
     * empty file from an absent one.
     */
    fun getFileSize(path: String?): Long = path?.let { File(it) }?.takeIf { it.isFile }?.length() ?: 0L

    /**
     * Takes the last path segment without checking that the file exists.
     */
    fun getFileName(path: String?): String? = path?.let { File(it).name }

    /**
     * Returns the text after the last dot, lowercased. "Clip.MP4" gives "mp4"; "README", or a null
     * name, gives "".
     */
    fun getFileExtensionFromUrl(name: String?): String =
        name?.substringAfterLast('.', "")?.lowercase().orEmpty()
}

/**
 * Sends what the input produces (text, voice, images, videos, files) into one conversation and
 * keeps the conversation's draft, title, group members and group send permission.
 */
class MessageInputViewModel(val conversationID: String) : ViewModel() {
    /**
     * Sends for this conversation only; notifyTyping uses it directly without the mute check.
     */
    private val inputStore = MessageInputStore.create(conversationID)
    /**
     * Both IDs are derived once from the conversation ID. A non-null groupID turns on the mute
     * check and the member store; a non-null peerUserID turns on typing notices.
     */
    val groupID: String? = ConversationIDUtil.groupIdOrNull(conversationID)
    val peerUserID: String? = ConversationIDUtil.userIdOrNull(conversationID)

    /**
     * Internal rather than private, so other code in the module can write it. The title collector
     * in init reacts to every new value.
     */
    internal val _conversationInfo = MutableStateFlow<ConversationInfo?>(null)
    val conversationInfo: StateFlow<ConversationInfo?> = _conversationInfo.asStateFlow()
    /**
     * A plain field, not a flow, so nothing is notified when it changes.
     */
    var currentConversationTitle: String? = null

    private val _loginUserInfo = MutableStateFlow<InputLoginUserInfo?>(null)
    val loginUserInfo: StateFlow<InputLoginUserInfo?> = _loginUserInfo.asStateFlow()

    /**
     * Starts at ALLOWED, so group sends go through until refreshGroupSendPermission stores a
     * resolved status.
     */
    private val _groupSendPermission = MutableStateFlow(GroupSendPermission.Status.ALLOWED)
    val groupSendPermission: StateFlow<GroupSendPermission.Status> = _groupSendPermission.asStateFlow()

    val attachmentFileResolver = AttachmentFileResolver()

    /**
     * Null outside groups, which makes loadGroupMembers return an empty list.
     */
    private val memberStore: GroupMemberStore? = groupID?.let { GroupMemberStore.create(it) }
    /**
     * Time of the last typing notice in epoch milliseconds. Starting at 0 lets the first notice go
     * out.
     */
    private var lastTypingSentAt = 0L

    init {
        viewModelScope.launch {
            // Each profile emission rebuilds the user but keeps the forbidden flag, because the
            // login profile carries no mute. A null profile clears both the user and the flag.
            LoginStore.shared.loginState.loginUserInfo.collect { profile ->
                val forbidden = _loginUserInfo.value?.isForbidden ?: false
                _loginUserInfo.value = profile?.let { InputLoginUserInfo(it.userID, forbidden) }
            }
        }
        viewModelScope.launch {
            // Recomputes the title on every emission, including the initial null.
            conversationInfo.collect { updateCurrentConversationTitle(this@MessageInputViewModel, it) }
        }
        // One-time fetch. On success the result is applied inside viewModelScope. On failure it is
        // only logged, so conversationInfo stays null.
        ConversationListStore.create().getConversationInfo(conversationID, object : GetConversationInfoCompletionHandler {
            override fun onSuccess(conversationInfo: ConversationInfo) {
                viewModelScope.launch { updateConversationInfo(listOf(conversationInfo), this@MessageInputViewModel) }
            }

            override fun onFailure(code: Int, desc: String) {
                Log.w(TAG, "get conversation info failed: $code $desc")
            }
        })
    }

    /**
     * Does nothing while loginUserInfo is null, so a flag set before the first profile arrives is
     * lost.
     */
    fun setLoginUserForbidden(forbidden: Boolean) {
        _loginUserInfo.value = _loginUserInfo.value?.copy(isForbidden = forbidden)
    }

    /**
     * Overwrites the cached status that sendChecked and showSendFailed read.
     */
    suspend fun refreshGroupSendPermission(groupId: String) {
        _groupSendPermission.value = GroupSendPermission.resolve(groupId)
    }

    /** Members of the group, for the mention picker; empty outside groups or on failure. */
    suspend fun loadGroupMembers(): List<GroupMember> {
        val store = memberStore ?: return emptyList()
        // Bridges the callback API. Each callback resumes with a Boolean, and further pages are
        // fetched only while that Boolean is true and the store reports hasMoreMembers. If a later
        // page returns false, the loop stops and whatever is already in memberList is returned.
        val loaded = suspendCancellableCoroutine { continuation ->
            store.loadMembers(listOf(GroupMemberFilterRole.ALL), LoadInitialGroupMembersCallback(continuation))
        }
        var more = loaded
        while (more && store.state.hasMoreMembers.value) {
            more = suspendCancellableCoroutine { continuation ->
                store.loadMoreMembers(LoadMoreGroupMembersCallback(continuation))
            }
        }
        return store.state.memberList.value
    }

    fun showSendFailed(context: Context, code: Int? = null) {
        val status = _groupSendPermission.value
        // The mute reason is shown only when the code equals the mute code and a reason exists. A
        // mute code with a null reason gets the generic text.
        val text = if (code == GroupSendPermission.MUTED_ERROR_CODE && status.reason != null) {
            status.reason
        } else {
            context.getString(R.string.message_input_send_failed)
        }
        AtomicToast.show(context, text, AtomicToast.Style.ERROR)
    }

    fun showFileTooLarge(context: Context) {
        AtomicToast.show(context, context.getString(R.string.message_input_file_too_large), AtomicToast.Style.ERROR)
    }

    /**
     * Only AppBuilderConfig.enableReadReceipt shapes the option. The text, voice, video and file
     * sends start from it.
     */
    fun createSendMessageOption(context: Context, payload: SendMessagePayload): SendMessageOption =
        SendMessageOption(needReadReceipt = AppBuilderConfig.enableReadReceipt)

    /**
     * Sends unless the group refuses the sender: a muted member or a group muted for members gets
     * the mute reason and the completion fails with the mute code.
     */
    fun sendChecked(
        context: Context,
        payload: SendMessagePayload,
        option: SendMessageOption?,
        completion: CompletionHandler?,
        scope: CoroutineScope,
    ) {
        // The check runs only in groups and only on the mute code, using the last cached status. A
        // blocked send fails with that code and the reason, or an empty string, and never reaches
        // the store.
        val status = _groupSendPermission.value
        if (groupID != null && status.code == GroupSendPermission.MUTED_ERROR_CODE) {
            completion?.onFailure(status.code, status.reason.orEmpty())
            return
        }
        inputStore.sendMessage(payload, option, completion)
    }

    fun sendText(
        context: Context,
        text: String,
        atUserList: List<String>,
        quotedMessage: MessageInfo?,
        completion: CompletionHandler?,
        scope: CoroutineScope,
    ) {
        val payload = SendMessagePayload.TextSendMessagePayload(text)
        // copy keeps the read-receipt setting. An empty mention list becomes null.
        val option = createSendMessageOption(context, payload).copy(
            atUserList = atUserList.takeIf { it.isNotEmpty() },
            quotedMessage = quotedMessage,
        )
        sendChecked(context, payload, option, completion, scope)
    }

    fun sendAudio(context: Context, path: String, durationMs: Int, scope: CoroutineScope) {
        // Rounds to the nearest second with halves going up: 2499 ms gives 2, 2500 ms gives 3.
        val payload = SendMessagePayload.AudioSendMessagePayload(path, (durationMs + 500) / 1000)
        sendChecked(context, payload, createSendMessageOption(context, payload), AudioSendCallback(context, this), scope)
    }

    fun sendImage(context: Context, path: String, scope: CoroutineScope) {
        // Runs in the caller's scope, so cancelling that scope cancels the image send.
        scope.launch { sendImageMessage(path, this@MessageInputViewModel, context, scope) }
    }

    fun sendVideo(context: Context, path: String, scope: CoroutineScope) {
        // Runs synchronously on the calling thread.
        SendVideoMessageAction(path, this, context, scope).send()
    }

    /** Copies the picked document into the app's files, then sends it within the size limit. */
    fun sendFileMessage(context: Context, uri: Uri) {
        val resolver = context.contentResolver
        // The name falls back from the provider's display name, to the last URI path segment, to
        // "file".
        val name = queryDisplayName(context, uri) ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file"
        val dir = File(context.filesDir, "atomicx_data/file").apply { mkdirs() }
        // The millisecond prefix keeps two picks with the same name from overwriting each other.
        val target = File(dir, "${System.currentTimeMillis()}_$name")
        val copied = runCatching {
            // A null stream or any exception counts as a failed copy.
            resolver.openInputStream(uri)?.use { input -> target.outputStream().use { input.copyTo(it) } } != null
        }.getOrDefault(false)
        if (!copied) {
            showSendFailed(context)
            return
        }
        // Size is measured after copying. A copy over the limit is deleted before the toast.
        // Passing the limit check keeps the value small enough for toInt.
        val size = target.length()
        if (size > FILE_MAX_SIZE) {
            target.delete()
            showFileTooLarge(context)
            return
        }
        val payload = SendMessagePayload.FileSendMessagePayload(target.absolutePath, name, size.toInt())
        // Uses viewModelScope, not a caller-supplied scope.
        sendChecked(context, payload, createSendMessageOption(context, payload), FileSendCallback(this, context), viewModelScope)
    }

    /**
     * A failed query or an empty cursor gives null, so the caller's fallback names apply.
     */
    private fun queryDisplayName(context: Context, uri: Uri): String? = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }.getOrNull()

    /** Tells the peer of a one-to-one chat, at most every few seconds, that the user is typing. */
    fun notifyTyping() {
        if (peerUserID == null) return
        val now = System.currentTimeMillis()
        // Throttle: after a notice at time t, a call at t+3000 is skipped and a call at t+4000
        // sends.
        if (now - lastTypingSentAt < TYPING_NOTICE_INTERVAL_MS) return
        lastTypingSentAt = now
        // Custom JSON with typingStatus 1, sent to online users only, with no completion and no
        // mute check.
        val data = JSONObject().put("businessID", TYPING_BUSINESS_ID).put("typingStatus", 1).toString()
        inputStore.sendMessage(
            SendMessagePayload.CustomSendMessagePayload(data),
            SendMessageOption(onlineUserOnly = true),
            null,
        )
    }

    fun saveDraft(text: String?) {
        // Empty text is passed as null, so a blank input is never stored as a draft.
        V2TIMManager.getConversationManager().setConversationDraft(conversationID, text?.takeIf { it.isNotEmpty() }, null)
    }

    /** The image turned upright by its EXIF orientation; the original path when no turn is needed. */
    fun getImagePathAfterRotate(context: Context, path: String): String {
        // An EXIF read failure counts as 0. Only the 90, 180 and 270 rotations are handled; any
        // other orientation value also gives 0.
        val degrees = runCatching {
            when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        }.getOrDefault(0)
        if (degrees == 0) return path
        // If the image cannot be decoded, the original path is returned.
        val bitmap = BitmapFactory.decodeFile(path) ?: return path
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees.toFloat()) }, true)
        // The name carries a millisecond timestamp and the file is written as a cache JPEG.
        val target = "${context.cacheDir.absolutePath}/rotated_${System.currentTimeMillis()}.jpg"
        // If the save fails, the caller gets the original, unrotated path.
        return if (saveBitmap(target, rotated)) target else path
    }

    fun getImageSize(path: String): IntArray {
        // Reads bounds only, without allocating pixels. An undecodable file yields [0, 0] through
        // coerceAtLeast.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        return intArrayOf(options.outWidth.coerceAtLeast(0), options.outHeight.coerceAtLeast(0))
    }

    /**
     * Creates the parent directories first, which the video snapshot path depends on. Writes a
     * JPEG at quality 90 and returns the compress result; any exception gives false.
     */
    fun saveBitmap(path: String, bitmap: Bitmap): Boolean = runCatching {
        val file = File(path)
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }.getOrDefault(false)

    private companion object {
        const val TAG = "MessageInputViewModel"
        const val TYPING_BUSINESS_ID = "user_typing_status"
        // Minimum gap between typing notices: 4 seconds.
        const val TYPING_NOTICE_INTERVAL_MS = 4_000L
    }
}
