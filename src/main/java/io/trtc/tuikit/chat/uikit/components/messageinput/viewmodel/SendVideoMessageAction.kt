/*
 * Sends a local video as a message with a stored frame as its snapshot, going through the view
 * model's mute check. The steps run in order on the calling thread: readable path, size cap, frame
 * extraction, snapshot save, then send. Each failure shows a toast through the view model and
 * stops. Once a frame is extracted, its bitmap is recycled in finally on every path.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel

import android.content.Context
import android.util.Log
import io.trtc.tuikit.atomicxcore.api.login.LoginStore
import io.trtc.tuikit.atomicxcore.api.message.SendMessagePayload
import io.trtc.tuikit.chat.uikit.components.messageinput.utils.VideoFrameExtractor
import java.util.Date
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope

class SendVideoMessageAction(
    private val filePath: String,
    private val viewModel: MessageInputViewModel,
    private val context: Context,
    private val scope: CoroutineScope
) {
    fun send() {
        if (!MessageInputSendGuards.isReadableFilePath(filePath)) {
            viewModel.showSendFailed(context)
            return
        }

        val videoFileSize = viewModel.attachmentFileResolver.getFileSize(filePath)
        // A strict greater-than, so a video of exactly 100 MiB is accepted.
        if (videoFileSize > VIDEO_MAX_SIZE) {
            viewModel.showFileTooLarge(context)
            return
        }

        // Extraction failure is logged and shown as a send failure. There is no bitmap to recycle
        // yet.
        val videoFrameInfo = VideoFrameExtractor.extractVideoFrameInfo(filePath) ?: run {
            Log.e("MessageInputViewModel", "build video message, extract video frame failed.")
            viewModel.showSendFailed(context)
            return
        }
        val bitmap = videoFrameInfo.bitmap
        try {
            val snapshotWidth = bitmap.width
            val snapshotHeight = bitmap.height

            val sdkAppID = LoginStore.shared.sdkAppID
            val selfUserID = LoginStore.shared.loginState.loginUserInfo.value?.userID.orEmpty()
            // Seconds plus a random 0–999 suffix, so two snapshots saved in the same second rarely
            // share a name.
            val timestamp = "${Date().time / 1000}_${Random.nextInt(1000)}"
            // The extracted frame is stored as the snapshot image of the video message
            val snapshotPath = "${context.filesDir.absolutePath}/atomicx_data/image/_${sdkAppID}_${selfUserID}${timestamp}.jpg"

            // saveBitmap creates the image directory if it is missing.
            val saveOk = viewModel.saveBitmap(snapshotPath, bitmap)
            if (!saveOk) {
                Log.e("MessageInputViewModel", "build video message, save bitmap failed.")
                viewModel.showSendFailed(context)
                return
            }

            // The type is always "mp4". Duration rounds to the nearest second: 1499 ms gives 1,
            // 1500 ms gives 2.
            val payload = SendMessagePayload.VideoSendMessagePayload(
                videoPath = filePath,
                videoType = "mp4",
                duration = (videoFrameInfo.durationMs / 1000f).roundToInt(),
                snapshotPath = snapshotPath,
                snapshotWidth = snapshotWidth,
                snapshotHeight = snapshotHeight
            )
            viewModel.sendChecked(
                context = context,
                payload = payload,
                option = viewModel.createSendMessageOption(context, payload),
                completion = VideoSendCallback(viewModel, context),
                scope = scope
            )
        } finally {
            // Recycling after the send is possible because the payload refers to the snapshot
            // file, not the bitmap.
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
    }
}
