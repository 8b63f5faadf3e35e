/*
 * Checks a file message's local copy, returning true when there is no usable local file, the file
 * is complete, or a received copy was cleared; otherwise shows a failure and returns false.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import io.trtc.tuikit.atomicxcore.api.message.FileMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import java.io.File

internal class DownloadFileCheck(
  private val payload: FileMessagePayload,
  private val invalidArchive: Boolean,
  private val viewModel: MessageListViewModel,
  private val messageInfo: MessageInfo,
) : () -> Boolean {
  override fun invoke(): Boolean {
    val file = payload.filePath
      ?.takeIf { it.isNotBlank() }
      ?.let { File(it) }
    // Short-circuit order means the cache delete only runs for a received message whose existing
    // file is incomplete or flagged as an invalid archive.
    return if (
      file == null ||
      !file.isFile ||
      (!invalidArchive && viewModel.isCompleteAttachment(file, payload.fileSize)) ||
      (!messageInfo.isSentBySelf && viewModel.deleteSdkFileCache(file))
    ) {
      true
    } else {
      // A local file exists but is unusable and can't be cleared.
      viewModel.showAttachmentDownloadFailure()
      false
    }
  }
}
