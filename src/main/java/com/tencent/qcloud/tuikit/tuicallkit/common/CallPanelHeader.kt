/*
 * Builds a centered white title TextView in medium sans-serif at 16sp and at least 52dp tall, for
 * the top of a dark sheet; the caller adds it to the sheet's layout.
 */
package com.tencent.qcloud.tuikit.tuicallkit.common

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView

/** Title strip of the dark call-panel sheets; the light sheets use LightSheetHeader. */
object CallPanelHeader {
    fun create(context: Context, title: String): View = TextView(context).apply {
        text = title
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        minHeight = dp(52, context)
    }
}
