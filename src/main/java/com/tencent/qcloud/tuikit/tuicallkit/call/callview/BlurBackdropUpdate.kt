package com.tencent.qcloud.tuikit.tuicallkit.call.callview

import android.graphics.Bitmap

// Background blur completion: sets the blurred image on the backdrop if the request is still current.
class BlurBackdropUpdate(
    private val view: CallView,
    private val token: Int,
    private val blurred: Bitmap,
) : Runnable {

    override fun run() {
        // A newer blur request changes backdropToken, so a stale result is dropped here.
        if (view.backdropToken == token) {
            view.backdropImage.setImageBitmap(blurred)
        }
    }
}
