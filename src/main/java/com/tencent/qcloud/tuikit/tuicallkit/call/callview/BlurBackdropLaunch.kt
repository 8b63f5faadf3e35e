/*
 * Blurs the base bitmap to the view's size and passes the result to BlurBackdropUpdate on the main
 * dispatcher, which applies it only if its token still matches the view's current backdrop token.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call.callview

import android.graphics.Bitmap
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitImageBlur
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Background blur: blurs the base image, then applies the result on the main dispatcher.
class BlurBackdropLaunch(
    private val base: Bitmap,
    private val viewWidth: Int,
    private val viewHeight: Int,
    private val scaledRadius: Int,
    private val view: CallView,
    private val token: Int,
) {

    fun run(scope: CoroutineScope) {
        // The blur runs synchronously on whichever thread calls run, before any coroutine is
        // launched.
        val blurred = CallKitImageBlur.blurred(base, viewWidth, viewHeight, scaledRadius)
        scope.launch(Dispatchers.Main) {
            BlurBackdropUpdate(view, token, blurred).run()
        }
    }
}
