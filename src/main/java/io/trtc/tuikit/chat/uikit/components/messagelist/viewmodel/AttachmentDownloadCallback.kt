/*
 * Reports the end of an attachment download to the resource coordinator's completion, whether the
 * download succeeded or failed.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import androidx.lifecycle.viewModelScope
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import kotlinx.coroutines.launch

class AttachmentDownloadCallback(
    private val completion: MessageResourceCoordinator.Completion,
    private val resourceType: MessageMediaFileType,
    private val viewModel: MessageListViewModel
) : CompletionHandler {
    override fun onSuccess() {
        completion.onComplete()
    }

    override fun onFailure(code: Int, desc: String) {
        completion.onComplete()
        // Only FILE downloads surface an error, launched in the view model's scope; other media
        // types fail silently.
        if (resourceType == MessageMediaFileType.FILE) {
            viewModel.viewModelScope.launch { viewModel.showAttachmentDownloadFailure() }
        }
    }
}
