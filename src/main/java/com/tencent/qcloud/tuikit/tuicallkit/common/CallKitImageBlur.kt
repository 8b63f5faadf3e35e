package com.tencent.qcloud.tuikit.tuicallkit.common

import android.graphics.Bitmap

/** Approximate blur, as CallView does below API 31: shrink by a quarter of the radius, scale back up filtered. */
object CallKitImageBlur {
    fun blurred(base: Bitmap, viewWidth: Int, viewHeight: Int, radius: Int): Bitmap {
        val targetW = viewWidth.coerceAtLeast(1)
        val targetH = viewHeight.coerceAtLeast(1)
        val factor = (radius / 4).coerceAtLeast(1)
        val small = Bitmap.createScaledBitmap(
            base,
            (targetW / factor).coerceAtLeast(1),
            (targetH / factor).coerceAtLeast(1),
            true,
        )
        return Bitmap.createScaledBitmap(small, targetW, targetH, true)
    }
}
