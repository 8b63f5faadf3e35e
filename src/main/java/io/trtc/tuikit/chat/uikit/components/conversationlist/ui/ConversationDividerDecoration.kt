/*
 * Draws a thin theme-coloured divider under each attached list row, on top of the row content. The
 * colour is read from the theme store on every draw, so a theme switch shows on the next redraw,
 * and the start-side inset flips under right-to-left layout.
 */
package io.trtc.tuikit.chat.uikit.components.conversationlist.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import io.trtc.tuikit.atomicx.theme.ThemeStore

class ConversationDividerDecoration(
    private val context: Context,
    themeStore: ThemeStore
) : RecyclerView.ItemDecoration() {
    private val paint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val themeStore = themeStore

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val currentTheme = themeStore.themeState.value
        val colors = currentTheme.currentTheme.tokens.color
        // Use theme-adaptive divider color.
        paint.color = colors.strokeColorPrimary
        val leftInsetPx = dp2px(context, LEFT_INSET_DP)
        // The converted thickness is raised to at least one pixel, so a half-dp line stays visible
        // on low-density screens.
        val thicknessPx = dp2px(context, THICKNESS_DP).coerceAtLeast(MIN_THICKNESS_PX)
        val isRtl = parent.layoutDirection == View.LAYOUT_DIRECTION_RTL

        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // Rows without an adapter position, such as ones being removed, get no divider.
            if (parent.getChildAdapterPosition(child) == RecyclerView.NO_POSITION) continue
            val layoutManager = parent.layoutManager
            // The decorated bottom includes item decoration insets; without a layout manager the
            // raw view bottom is used instead.
            val lineYF = layoutManager?.getDecoratedBottom(child)?.toFloat() ?: child.bottom.toFloat()
            // The inset sits on the start side: on the left in left-to-right layout, on the right
            // in right-to-left layout.
            val lineStartX = if (isRtl) {
                parent.paddingLeft.toFloat()
            } else {
                parent.paddingLeft + leftInsetPx
            }
            val lineEndX = if (isRtl) {
                parent.width - parent.paddingRight - leftInsetPx
            } else {
                (parent.width - parent.paddingRight).toFloat()
            }
            // Nothing is drawn when the inset leaves no positive width, for example in a list
            // narrower than 76 dp plus padding.
            if (lineEndX > lineStartX) {
                c.drawRect(lineStartX, lineYF, lineEndX, lineYF + thicknessPx, paint)
            }
        }
    }

    private companion object {
        private const val LEFT_INSET_DP = 76f
        private const val THICKNESS_DP = 0.5f
        private const val MIN_THICKNESS_PX = 1f
    }
}
