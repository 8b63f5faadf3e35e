/*
 * Maps a seat layout's canvas coordinates onto a container view. calculateVideoTransform scales
 * the canvas to cover the container and, for the featured-host template seen off seat, shifts it
 * to centre the visible part. calculateVideoRect and calculateSeatedRects run seat regions through
 * that transform to get the overall video bounds and the rectangles of occupied seats.
 * calculateCanvasMultiplied gives the fitted share of the container. Each function except the
 * transform returns a neutral result when the layout has at most one seat or any region fills the
 * whole canvas.
 */
@file:JvmName("SeatLayoutGeometry")

package io.trtc.tuikit.atomicxcore.impl.view.live_view

import android.graphics.Rect
import android.graphics.RectF

import io.trtc.tuikit.atomicxcore.api.live.LiveCanvas
import io.trtc.tuikit.atomicxcore.api.live.RegionInfo
import io.trtc.tuikit.atomicxcore.api.live.SeatInfo
import io.trtc.tuikit.atomicxcore.api.view.UnitInfo
import io.trtc.tuikit.atomicxcore.impl.view.live.SeatLayout
import kotlin.math.max

/**
 * The key joins liveID and index with an underscore. For example, liveID "a" and index 2 give
 * "a_2", so equal indexes in different lives stay distinct.
 */
internal fun SeatInfo.getSeatKey(): String = "${userInfo.liveID}_$index"

/**
 * When seat is passed, its fields are used and the receiver is ignored.
 */
internal fun SeatInfo.buildUnitInfo(seat: SeatInfo = this): UnitInfo = UnitInfo(
    index = seat.index,
    liveID = seat.userInfo.liveID,
    userID = seat.userInfo.userID,
    userName = seat.userInfo.userName,
    avatarURL = seat.userInfo.avatarURL,
    microphoneStatus = seat.userInfo.microphoneStatus,
    cameraStatus = seat.userInfo.cameraStatus,
    userSuspendStatus = seat.userInfo.userSuspendStatus,
)

// Splits each rect around every non-empty hole it intersects, keeping only the non-empty remainders.
internal fun subtractRects(base: Rect, holes: List<Rect>): List<Rect> {
    var result = listOf(base)
    for (hole in holes) {
        result = result.flatMap { rect ->
            val hit = Rect(rect)
            if (hole.isEmpty || !hit.intersect(hole)) {
                listOf(rect)
            } else {
                // Example: base (0,0,100,100) minus hole (20,20,50,50) gives a top band
                // (0,0,100,20), a bottom band (0,50,100,100), a left piece (0,20,20,50) and a
                // right piece (50,20,100,50). Side pieces span only the hit's rows, so the pieces
                // never overlap.
                listOf(
                    Rect(rect.left, rect.top, rect.right, hit.top),
                    Rect(rect.left, hit.bottom, rect.right, rect.bottom),
                    Rect(rect.left, hit.top, hit.left, hit.bottom),
                    Rect(hit.right, hit.top, rect.right, hit.bottom),
                ).filter { !it.isEmpty }
            }
        }
    }
    return result
}

internal fun calculateVideoTransform(
    containerWidth: Float,
    containerHeight: Float,
    seatLayout: SeatLayout,
    isOnSeat: Boolean,
): Transform {
    // A container with no size gets the identity transform.
    if (containerWidth <= 0f || containerHeight <= 0f) {
        return Transform(1f, 0f, 0f)
    }

    val canvas = seatLayout.canvas
    val canvasWidth = canvas.w.toFloat()
    val canvasHeight = canvas.h.toFloat()
    val canvasRatio = canvasWidth / canvasHeight
    val viewRatio = containerWidth / containerHeight
    val isCanvasWider = canvasRatio >= viewRatio
    val videoWidth: Float
    val videoHeight: Float
    val baseScale: Float

    // This is cover scaling: the canvas fills the container both ways and overflows in one.
    // Example: a 1000x1000 container with a 720x1280 canvas gives videoWidth 1000, videoHeight
    // about 1777.8 and scale about 1.389.
    if (isCanvasWider) {
        videoWidth = containerHeight * canvasWidth / canvasHeight
        videoHeight = containerHeight
        baseScale = videoWidth / canvasWidth
    } else {
        videoWidth = containerWidth
        videoHeight = containerWidth * canvasHeight / canvasWidth
        baseScale = videoHeight / canvasHeight
    }

    // contentRatio is the share of the overflowing side that the container shows, 0.5625 in the
    // example. So an off-seat featured host gets compensateY = 1777.8 * 0.5 * 0.4375, about 388.9.
    val contentRatio = if (isCanvasWider) viewRatio / canvasRatio else canvasRatio / viewRatio
    // The featured-host template is shifted so the visible part is centered when not on a seat.
    val isOverlayMode = canvas.templateID == FEATURED_HOST_TEMPLATE_ID && !isOnSeat
    val compensateX = if (isOverlayMode && isCanvasWider) videoWidth * 0.5f * (1 - contentRatio) else 0f
    val compensateY = if (isOverlayMode && !isCanvasWider) videoHeight * 0.5f * (1 - contentRatio) else 0f

    return Transform(
        scale = baseScale,
        compensateX = if (isCanvasWider) compensateX else 0f,
        compensateY = if (isCanvasWider) 0f else compensateY,
    )
}

internal fun calculateVideoRect(
    containerWidth: Float,
    containerHeight: Float,
    seatLayout: SeatLayout,
    isOnSeat: Boolean,
): RectF? {
    // Null means the video is not framed by seat regions: either there is at most one seat, or
    // some region covers the full canvas.
    if (seatLayout.seatList.size <= 1) {
        return null
    }

    val canvas = seatLayout.canvas
    val regions = seatLayout.seatList.map { it.region }
    if (regions.any { isFullCanvas(it, canvas) }) {
        return null
    }

    val transform = calculateVideoTransform(containerWidth, containerHeight, seatLayout, isOnSeat)
    val left = regions.minOf { it.x * transform.scale - transform.compensateX }
    val top = regions.minOf { it.y * transform.scale - transform.compensateY }
    // Right and bottom are clamped at zero, but left and top are not.
    val right = regions.maxOf { max(0f, (it.x + it.w) * transform.scale - transform.compensateX) }
    val bottom = regions.maxOf { max(0f, (it.y + it.h) * transform.scale - transform.compensateY) }
    return RectF(left, top, right, bottom)
}

internal fun calculateSeatedRects(
    containerWidth: Float,
    containerHeight: Float,
    seatLayout: SeatLayout,
    isOnSeat: Boolean,
): List<RectF>? {
    if (seatLayout.seatList.size <= 1 || seatLayout.seatList.any { isFullCanvas(it.region, seatLayout.canvas) }) {
        return null
    }

    val transform = calculateVideoTransform(containerWidth, containerHeight, seatLayout, isOnSeat)
    // Only seats with a user ID get a rectangle, in seatList order, so the list can be empty.
    return seatLayout.seatList.filter { it.userInfo.userID.isNotEmpty() }.map { seat ->
        RectF(
            seat.region.x * transform.scale - transform.compensateX,
            seat.region.y * transform.scale - transform.compensateY,
            seat.region.x * transform.scale - transform.compensateX + seat.region.w * transform.scale,
            seat.region.y * transform.scale - transform.compensateY + seat.region.h * transform.scale,
        )
    }
}

internal fun calculateCanvasMultiplied(
    containerWidth: Float,
    containerHeight: Float,
    seatLayout: SeatLayout,
): Multiplied {
    if (seatLayout.seatList.size <= 1 || containerWidth <= 0f || containerHeight <= 0f) {
        return Multiplied(1f, 1f)
    }

    val canvas = seatLayout.canvas
    if (seatLayout.seatList.any { isFullCanvas(it.region, canvas) }) {
        return Multiplied(1f, 1f)
    }

    val canvasRatio = canvas.w.toFloat() / canvas.h.toFloat()
    val viewRatio = containerWidth / containerHeight
    // This fits rather than covers. Example: a 1080x1920 container with a 1080x1080 canvas has
    // ratio 1 ≥ 0.5625, giving a width share of 1 and a height share of 1080/1920 = 0.5625.
    return if (canvasRatio >= viewRatio) {
        Multiplied(1f, (containerWidth / canvasRatio) / containerHeight)
    } else {
        Multiplied((containerHeight * canvasRatio) / containerWidth, 1f)
    }
}

internal fun isFullCanvas(region: RegionInfo, canvas: LiveCanvas): Boolean {
    // Only an exact integer match counts; a region one pixel smaller or offset is not full.
    return region.x == 0 && region.y == 0 && region.w == canvas.w && region.h == canvas.h
}

internal const val FEATURED_HOST_TEMPLATE_ID = 601
