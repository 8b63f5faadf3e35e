/*
 * Produces blurred, tinted call backgrounds for an ImageView, from either a drawable or a local
 * image file. Each source becomes a bitmap, is scaled to 384 by 384 and is box-blurred in two
 * passes, then shown with the mask colour overlaid. When no bitmap can be made, or anything
 * throws, the view gets only the mask as a colour filter.
 */
package io.trtc.tuikit.atomicxcore.impl.view.call

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import java.io.File

internal object CallBackgroundBlur {
    /**
     * Used in OVERLAY mode over a blurred image, and through the single-argument setColorFilter,
     * which uses SRC_ATOP, when there is no image.
     */
    private const val COLOR_BLUR_MASK = 0x8022262E.toInt()

    /**
     * Blur processing function
     * @param bitmap source bitmap
     * @param radius blur radius (clamped to 1-16)
     */
    private fun applyBlurEffect(bitmap: Bitmap, radius: Int): Bitmap {
        // Scale down to reduce computation, improve performance
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, 384, 384, true)

        // Use fast blur algorithm
        val blurRadius = radius.coerceIn(1, 16) // Limit radius range
        // The default radius of 25 is clamped to 16, so each pass averages 33 samples per output
        // pixel.
        return fastBlur(scaledBitmap, blurRadius)
    }

    /**
     * Fast box blur algorithm
     */
    private fun fastBlur(bitmap: Bitmap, radius: Int): Bitmap {
        if (radius <= 0) return bitmap

        val width = bitmap.width
        val height = bitmap.height
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        // The horizontal pass reads from this untouched copy while it overwrites pixels, so each
        // average uses only original values.
        val source = pixels.copyOf()

        // Horizontal blur
        for (y in 0 until height) {
            for (x in 0 until width) {
                var rSum = 0
                var gSum = 0
                var bSum = 0
                var count = 0

                for (dx in -radius..radius) {
                    // Neighbours past the edge are clamped, so border pixels repeat and every
                    // window holds exactly 2 × radius + 1 samples.
                    val nx = (x + dx).coerceIn(0, width - 1)
                    val pixel = source[y * width + nx]
                    rSum += (pixel shr 16) and 0xFF
                    gSum += (pixel shr 8) and 0xFF
                    bSum += pixel and 0xFF
                    count++
                }

                if (count > 0) {
                    val avgR = rSum / count
                    val avgG = gSum / count
                    val avgB = bSum / count
                    // Integer averages truncate, and alpha is forced to opaque, which drops any
                    // source transparency.
                    pixels[y * width + x] = (0xFF shl 24) or (avgR shl 16) or (avgG shl 8) or avgB
                }
            }
        }

        // Vertical blur
        for (x in 0 until width) {
            for (y in 0 until height) {
                var rSum = 0
                var gSum = 0
                var bSum = 0
                var count = 0

                for (dy in -radius..radius) {
                    val ny = (y + dy).coerceIn(0, height - 1)
                    // The vertical pass reads the horizontal result, so together the two passes
                    // form a square box blur.
                    val pixel = pixels[ny * width + x]
                    rSum += (pixel shr 16) and 0xFF
                    gSum += (pixel shr 8) and 0xFF
                    bSum += pixel and 0xFF
                    count++
                }

                if (count > 0) {
                    val avgR = rSum / count
                    val avgG = gSum / count
                    val avgB = bSum / count
                    result.setPixel(x, y, (0xFF shl 24) or (avgR shl 16) or (avgG shl 8) or avgB)
                }
            }
        }

        return result
    }

    /**
     * Convert Drawable to Bitmap
     */
    private fun drawableToBitmap(drawable: Drawable): Bitmap? {
        return try {
            if (drawable is BitmapDrawable) {
                drawable.bitmap
            } else {
                // Drawables with no intrinsic size, such as a plain colour, are rendered at 128 by
                // 128.
                val width = drawable.intrinsicWidth.takeIf { it > 0 } ?: 128
                val height = drawable.intrinsicHeight.takeIf { it > 0 } ?: 128

                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
                bitmap
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Load drawable resource into ImageView with blur effect
     * @param imageView target ImageView
     * @param drawable drawable resource
     * @param blurRadius blur radius
     */
    fun loadBackgroundWithBlur(imageView: ImageView, drawable: Drawable?, blurRadius: Int = 25) {
        // A null drawable gets only the mask tint, leaving whatever image the view already holds.
        if (drawable == null) {
            imageView.setColorFilter(COLOR_BLUR_MASK)
            return
        }

        try {
            val originalBitmap = drawableToBitmap(drawable)
            if (originalBitmap != null) {
                val blurredBitmap = applyBlurEffect(originalBitmap, blurRadius)
                imageView.setImageBitmap(blurredBitmap)
                imageView.setColorFilter(COLOR_BLUR_MASK, PorterDuff.Mode.OVERLAY)
            } else {
                imageView.setColorFilter(COLOR_BLUR_MASK)
            }
        } catch (e: Exception) {
            imageView.setColorFilter(COLOR_BLUR_MASK)
        }
    }

    /**
     * Load avatar from local path with blur effect
     * @param imageView target ImageView
     * @param avatarPath local avatar file path
     * @param blurRadius blur radius
     */
    fun loadBackgroundWithBlur(imageView: ImageView, avatarPath: String, blurRadius: Int = 25) {
        try {
            val originalBitmap = when {
                // Only absolute paths are decoded. Any other string, or a file that is missing or
                // fails to decode, leaves just the mask.
                avatarPath.startsWith("/") -> {
                    // Local file path
                    val file = File(avatarPath)
                    if (file.exists() && file.isFile) {
                        BitmapFactory.decodeFile(file.absolutePath)
                    } else {
                        null
                    }
                }

                else -> null
            }

            if (originalBitmap != null) {
                val blurredBitmap = applyBlurEffect(originalBitmap, blurRadius)
                imageView.setImageBitmap(blurredBitmap)
                imageView.setColorFilter(COLOR_BLUR_MASK, PorterDuff.Mode.OVERLAY)
            } else {
                imageView.setColorFilter(COLOR_BLUR_MASK)
            }
        } catch (e: Exception) {
            imageView.setColorFilter(COLOR_BLUR_MASK)
        }
    }
}
