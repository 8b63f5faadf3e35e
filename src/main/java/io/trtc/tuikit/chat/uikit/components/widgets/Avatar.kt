/*
 * Draws a round avatar: a FrameLayout on an oval background with a centred letter and, stacked
 * over it, an image view. setContent takes the first letter of the trimmed name and picks the
 * circle's colour from the name's hash. It then either loads the URL into the image with Glide,
 * covering the letter, or clears the image so the letter shows. setSize converts a dp size to
 * pixels for width and height and sets the letter's text size.
 */
package io.trtc.tuikit.chat.uikit.components.widgets

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide

/**
 * Round avatar: the image at the URL, over the first letter of the name on a colour taken from
 * the name.
 */
class Avatar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    enum class AvatarSize(val dp: Int, val textSp: Float) { XS(24, 10f), S(40, 16f), M(48, 18f), L(64, 24f) }

    sealed class AvatarContent {
        data class Image(val url: String?, val name: String?) : AvatarContent()
        data class Text(val name: String) : AvatarContent()
    }

    private val letterView = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextColor(0xFFFFFFFF.toInt())
    }
    private val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val circle = GradientDrawable().apply { shape = GradientDrawable.OVAL }

    init {
        background = circle
        clipToOutline = true
        addView(letterView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The image view is added after the letter, so it draws on top, and while it is empty the
        // letter stays visible.
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        setSize(AvatarSize.S)
    }

    fun setSize(size: AvatarSize) {
        val px = (size.dp * resources.displayMetrics.density).toInt()
        // Any layout params a parent has already set are reused so their type still suits that
        // parent; only width and height change.
        layoutParams = (layoutParams ?: LayoutParams(px, px)).apply {
            width = px
            height = px
        }
        letterView.textSize = size.textSp
    }

    fun setContent(content: AvatarContent) {
        val (url, name) = when (content) {
            is AvatarContent.Image -> content.url to content.name
            is AvatarContent.Text -> null to content.name
        }
        val label = name.orEmpty().trim()
        letterView.text = label.take(1).uppercase()
        // Masking with Int.MAX_VALUE clears the sign bit, so a negative hashCode still gives an
        // index from 0 to 4, and the same name always gets the same colour.
        circle.setColor(PALETTE[(label.hashCode() and Int.MAX_VALUE) % PALETTE.size])
        if (url.isNullOrEmpty()) {
            // Clearing cancels a Glide load still running for an earlier URL, which could
            // otherwise finish later and show the wrong picture.
            Glide.with(this).clear(imageView)
            imageView.setImageDrawable(null)
        } else {
            Glide.with(this).load(url).circleCrop().into(imageView)
        }
    }

    private companion object {
        val PALETTE = intArrayOf(0xFF4A90E2.toInt(), 0xFF50B86C.toInt(), 0xFFF5A623.toInt(), 0xFF9B59B6.toInt(), 0xFFE06C5A.toInt())
    }
}
