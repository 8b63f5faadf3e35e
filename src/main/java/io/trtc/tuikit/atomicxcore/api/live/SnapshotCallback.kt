package io.trtc.tuikit.atomicxcore.api.live

import android.graphics.Bitmap

/**
 * Snapshot Callback
 */
fun interface SnapshotCallback {
    /**
     * Callback when snapshot is obtained
     * @param image The snapshot image
     */
    fun onResult(image: Bitmap?)
}
