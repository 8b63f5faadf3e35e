/*
 * Wraps a RoomParticipantViewImpl that fills the whole frame and forwards stream type,
 * participant, fill mode and active state to it. Each layout request also posts a pass that
 * remeasures and lays out again at the current size.
 */
package io.trtc.tuikit.atomicxcore.api.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import io.trtc.tuikit.atomicxcore.api.room.RoomParticipant
import io.trtc.tuikit.atomicxcore.impl.view.room.RoomParticipantViewImpl

class RoomParticipantView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val impl: RoomParticipantViewImpl = RoomParticipantViewImpl(context)
    /**
     * Measures with EXACTLY at the current width and height, then lays out at the current bounds,
     * so a 300x400 view is redone at 300x400 when the posted runnable runs.
     */
    private var measureLayoutRunnable: Runnable? = Runnable {
        measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
        layout(left, top, right, bottom)
    }

    init {
        addView(impl, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun init(streamType: VideoStreamType, participant: RoomParticipant) {
        impl.updateStreamType(streamType)
        impl.updateParticipant(participant)
    }

    override fun requestLayout() {
        super.requestLayout()

        // The safe call skips posting when requestLayout runs before this class's initializers,
        // such as from the superclass constructor, while the field is still null.
        measureLayoutRunnable?.apply {
            post(this)
        }
    }

    fun updateParticipant(participant: RoomParticipant) {
        impl.updateParticipant(participant)
    }

    fun updateStreamType(streamType: VideoStreamType) {
        impl.updateStreamType(streamType)
    }

    fun setFillMode(fillMode: FillMode) {
        impl.setFillMode(fillMode)
    }

    fun setActive(isActive: Boolean) {
        impl.setActive(isActive)
    }
}
