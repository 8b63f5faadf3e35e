/*
 * Shared factories for layout params that fill the parent or wrap content, each call building a
 * new instance, plus constants for the featured host's right margin and the mixed-stream seat
 * index.
 */
@file:JvmName("LiveViewLayoutParams")

package io.trtc.tuikit.atomicxcore.impl.view.live_view

import android.view.ViewGroup
import android.widget.FrameLayout

internal fun matchParentLp(): ViewGroup.LayoutParams =
    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

internal fun frameMatchParentLp(): FrameLayout.LayoutParams = FrameLayout.LayoutParams(
    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
)

internal fun frameWrapContentLp(): FrameLayout.LayoutParams = FrameLayout.LayoutParams(
    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
)

private const val FEATURED_HOST_RIGHT_MARGIN_DP = 12f
private const val MIX_STREAM_SEAT_INDEX = "-1"
