package com.tencent.qcloud.tuikit.tuicallkit.common

import android.content.Context

/** Converts dp to whole pixels with the context's display density. */
fun dp(value: Int, context: Context): Int = dp(value.toFloat(), context)

fun dp(value: Float, context: Context): Int =
    (value * context.resources.displayMetrics.density + 0.5f).toInt()

@JvmName("intDp")
fun Int.dp(context: Context): Int = dp(this, context)

@JvmName("floatDp")
fun Float.dp(context: Context): Float = this * context.resources.displayMetrics.density
