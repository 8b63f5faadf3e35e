/*
 * Shows a full-size placeholder behind a seat when the seat has no video. It is visible when the
 * seat's user has the camera OFF or an empty user ID, and gone otherwise. Visibility is decided
 * once, from the seat given at construction. The add methods attach co-guest or co-host views that
 * fill the frame and replace the stored seat without re-evaluating visibility.
 */
package io.trtc.tuikit.atomicxcore.impl.view.live.layer

import android.content.Context
import android.text.TextUtils
import android.util.SparseArray
import android.view.View
import android.widget.FrameLayout

import io.trtc.tuikit.atomicxcore.api.device.DeviceStatus
import io.trtc.tuikit.atomicxcore.api.live.SeatInfo
import io.trtc.tuikit.atomicxcore.impl.common.Log

internal class BackgroundSeatView(
    context: Context,
    roomId: String,
    seat: SeatInfo,
) : FrameLayout(context) {
    private val oid = hashCode()
    private val logger: Log = Log.getLiveLog("BackgroundSeatView")

    private lateinit var seatInfo: SeatInfo
    private var roomId = ""

    init {
        logger.info("BackgroundView new OID:$oid,roomId:$roomId,region:$seat")
        this.roomId = roomId
        this.seatInfo = seat
        // This runs after oid and logger are initialised because the visibility assignment goes
        // through the overridden setVisibility, which logs with both.
        setBackgroundWidgetIsShow()
    }

    private fun setBackgroundWidgetIsShow() {
        // Example: camera ON with user ID "u1" gives GONE; camera OFF gives VISIBLE, and so does
        // an empty user ID whatever the camera state.
        visibility = if (seatInfo.userInfo.cameraStatus != DeviceStatus.OFF && !TextUtils.isEmpty(seatInfo.userInfo.userID)) {
            GONE
        } else {
            View.VISIBLE
        }
    }

    fun addCoGuestView(view: View, seatInfo: SeatInfo) {
        logger.info("addCoGuestView OID:$oid view:$view userInfo:$seatInfo")
        this.seatInfo = seatInfo
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun addCoHostView(view: View, seatInfo: SeatInfo) {
        logger.info("addCoHostView OID:$oid view:$view userInfo:$seatInfo")
        this.seatInfo = seatInfo
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        logger.info("setVisibility OID:$oid visibility:${VISIBILITY_MAP[visibility]}")
    }

    companion object {
        /**
         * Maps View visibility constants to names for the log; any other value is logged as null.
         */
        private val VISIBILITY_MAP = SparseArray<String>().apply {
            put(VISIBLE, "VISIBLE")
            put(INVISIBLE, "INVISIBLE")
            put(GONE, "GONE")
        }
    }
}
