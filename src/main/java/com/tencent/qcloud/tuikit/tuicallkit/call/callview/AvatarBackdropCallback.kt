package com.tencent.qcloud.tuikit.tuicallkit.call.callview

import android.graphics.Bitmap

// Avatar backdrop: apply the composite image when one was produced.
class AvatarBackdropCallback(private val view: CallView) : (Bitmap?) -> Unit {
    override fun invoke(composite: Bitmap?) {
        // A null composite leaves the current backdrop unchanged.
        if (composite != null) view.applyMultiBackdrop(composite)
    }
}
