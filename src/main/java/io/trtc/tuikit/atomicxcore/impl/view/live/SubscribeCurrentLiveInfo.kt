/*
 * A suspending helper, private to this file, that only calls the view's onCurrentLiveInfoChanged.
 */
package io.trtc.tuikit.atomicxcore.impl.view.live

import io.trtc.tuikit.atomicxcore.api.view.LiveCoreView

private suspend fun subscribeCurrentLiveInfo(view: LiveCoreView) {
    view.onCurrentLiveInfoChanged()
}
