/*
 * Collects the session's media list flow and passes each emitted list to applyMediaList on the
 * collecting coroutine.
 */
package io.trtc.tuikit.chat.uikit.components.imageviewer.ui

import io.trtc.tuikit.chat.uikit.components.imageviewer.ImageViewer
import kotlinx.coroutines.flow.collectLatest

internal suspend fun ImageViewerActivity.observeMediaList(
    session: ImageViewer.Session,
) {
    session.mediaListFlow.collectLatest { mediaList ->
        applyMediaList(mediaList)
    }
}
