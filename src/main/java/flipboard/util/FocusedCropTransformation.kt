/*
 * A Picasso Transformation that scales a bitmap to fill a target size. When one axis must be cut
 * off, it positions the image so the focus point stays in view. transform works out the scaled
 * output size and the fill scale. horizontalOffset and verticalOffset then shift the drawn image
 * along the axis that overflows. The focus coordinates are fractions of the image size, since they
 * are multiplied by the drawn width and height.
 */
package flipboard.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import com.squareup.picasso.Transformation

/**
 * Crops a bitmap to the given size, keeping the focus point in view.
 */
class FocusedCropTransformation(private val width: Int, private val height: Int, private val focus: PointF) : Transformation {

    /**
     * Picasso caches results by this key, so the size and focus are both part of it; two focus
     * points on the same image therefore get separate entries.
     */
    override fun key() = "${width}x$height-focus-$focus"

    override fun transform(source: Bitmap): Bitmap {
        if (width == 0 || height == 0) {
            throw IllegalArgumentException("width or height should not be zero!")
        }

        val scaledSize: Pair<Int, Int>
        // When the source is smaller on either axis, the output shrinks to the target's aspect
        // ratio at source scale. For a 200x100 target on a 100x100 source, ratios 2 and 1 give
        // scale 2 and an output of 100x50.
        if (source.width > width && source.height > height) {
            scaledSize = Pair(width, height)
        } else {
            val ratioX = width / source.width.toFloat()
            val ratioY = height / source.height.toFloat()
            val scale = Math.max(ratioX, ratioY)

            scaledSize = Pair((width / scale).toInt(), (height / scale).toInt())
        }

        val scalex = (scaledSize.first * 1f / source.width)
        val scaley = (scaledSize.second * 1f / source.height)

        // A non-positive size is only reported; the later guard skips drawing, so the source is
        // returned unchanged.
        if (scaledSize.first <= 0 || scaledSize.second <= 0) {
            CrashReporter.reportException(IllegalStateException("Bad size in focused cropping"), "Key: ${key()}, " +
                    "scaled size: ${scaledSize.first}x${scaledSize.second}. Source size: ${source.width}x${source.height}")
        }

        // Equal axis scales need no crop, so the source is returned as is. In the 100x50 example,
        // scalex is 1 and scaley is 0.5, so it crops.
        if (scalex != scaley && scaledSize.first > 0 && scaledSize.second > 0) {
            val config = source.config ?: Bitmap.Config.RGB_565
            val bitmap = Bitmap.createBitmap(scaledSize.first, scaledSize.second, config)

            var bitmapFinalWidth = scaledSize.first.toFloat()
            var bitmapFinalHeight = scaledSize.second.toFloat()
            val scale = Math.max(scalex, scaley)

            var x = 0f
            var y = 0f
            // Drawing with the larger scale fills the output, and only the overflowing axis is
            // offset. In the example, height becomes 100 in a 50-pixel output; a focus y of 0.5
            // gives focusY 50, mid 25, and offset -25, which centres the focus.
            if (scalex < scaley) {
                bitmapFinalWidth = source.width * scale
                x = horizontalOffset(scaledSize.first, bitmapFinalWidth, focus.x * bitmapFinalWidth)
            } else {
                bitmapFinalHeight = source.height * scale
                y = verticalOffset(scaledSize.second, bitmapFinalHeight, focus.y * bitmapFinalHeight)
            }

            val rect = RectF(x, y, x + bitmapFinalWidth, y + bitmapFinalHeight)
            Canvas(bitmap).drawBitmap(source, null, rect, null)
            // Picasso requires the source to be recycled when a new bitmap is returned.
            source.recycle()
            return bitmap
        }

        return source
    }

    /**
     * The focus in the first half leaves the image at the left edge (0). The focus within half a
     * width of the far edge aligns the right edges (width - bitmapWidth, which is negative).
     * Otherwise the focus is centred. verticalOffset follows the same rule on the other axis.
     */
    private fun horizontalOffset(width: Int, bitmapWidth: Float, focusX: Float): Float {
        val mid = (width / 2).toFloat()

        return when {
            focusX <= mid -> 0f
            bitmapWidth - focusX <= mid -> width - bitmapWidth
            else -> mid - focusX
        }
    }

    private fun verticalOffset(height: Int, bitmapHeight: Float, focusY: Float): Float {
        val mid = (height / 2).toFloat()

        return when {
            focusY <= mid -> 0f
            bitmapHeight - focusY <= mid -> height - bitmapHeight
            else -> mid - focusY
        }
    }
}
