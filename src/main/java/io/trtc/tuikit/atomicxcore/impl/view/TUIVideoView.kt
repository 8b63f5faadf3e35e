/*
 * Subclasses TXCloudVideoView unchanged and exposes its two view constructors through
 * JvmOverloads.
 */
package io.trtc.tuikit.atomicxcore.impl.view

import android.content.Context
import android.util.AttributeSet
import com.tencent.rtmp.ui.TXCloudVideoView

class TUIVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TXCloudVideoView(context, attrs)
