/*
 * Crops the bitmap to its centred square, then paints that square through a clamped bitmap shader
 * as a filled anti-aliased circle on a new bitmap, optionally stroking a border ring over it.
 */
package flipboard.util

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Crops a bitmap to the largest centred circle, with an optional border of [borderWidth] pixels in
 * [borderColor].
 */
class CircleTransformation(private val borderWidth: Int, private val borderColor: Int) : Transformation {

    /**
     * Width and colour are in the key, so Picasso caches circles with different borders apart.
     */
    override fun key() = "circle-$borderWidth-$borderColor"

    override fun transform(source: Bitmap): Bitmap {
        // E.g. 300×200: size 200, x 50, y 0.
        val size = Math.min(source.width, source.height)
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2
        val squared = Bitmap.createBitmap(source, x, y, size, size)
        // A crop covering the whole bitmap can return source itself, which must stay alive to be
        // drawn.
        if (squared !== source) {
            source.recycle()
        }
        val result = Bitmap.createBitmap(size, size, squared.config ?: Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val radius = size / 2f
        canvas.drawCircle(radius, radius, radius, paint)
        if (borderWidth > 0) {
            val border = Paint(Paint.ANTI_ALIAS_FLAG)
            border.style = Paint.Style.STROKE
            border.strokeWidth = borderWidth.toFloat()
            border.color = borderColor
            // The stroke is centred on its path, so half its width inside keeps it in the bitmap.
            // For example, size 100 and border 4 give radius 48, with the ring covering 46 to 50.
            canvas.drawCircle(radius, radius, radius - borderWidth / 2f, border)
        }
        squared.recycle()
        return result
    }
}
