/*
 * Subclass of TXCloudVideoView that adds no behaviour; its four constructors pass straight to
 * super.
 */
package io.trtc.tuikit.atomicxcore.api.view

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

import com.tencent.rtmp.ui.TXCloudVideoView

/**
 * A wrapper around [TXCloudVideoView] for camera preview.
 */
class CameraView : TXCloudVideoView {

    constructor(context: Context) : super(context)
    constructor(surfaceView: SurfaceView) : super(surfaceView)
    /**
     * The Context and AttributeSet form lets Android inflate this view from XML layouts.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, surfaceView: SurfaceView?) : super(context, attrs, surfaceView)
}
