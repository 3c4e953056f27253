package flipboard.gui

import android.content.Context
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import flipboard.model.Image
import flipboard.util.ImageManager

/**
 * An image scaled to fill the view's height and shown in part when it is wider: it pans sideways
 * by itself (back and forth, a pixel a frame) while panning is started, or by the pixels of a drag.
 */
class PanningImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    private var offset = 0f
    private var direction = 1
    private var panning = false
    private val panStep = object : Runnable {
        override fun run() {
            if (!panning) return
            if (!panBy(direction)) direction = -direction
            postOnAnimation(this)
        }
    }

    init {
        scaleType = ScaleType.MATRIX
    }

    fun setImage(image: Image?) {
        ImageManager.with(context).load(image).into(this)
    }

    fun startPanning() {
        if (panning) return
        panning = true
        postOnAnimation(panStep)
    }

    fun stopPanning() {
        panning = false
        removeCallbacks(panStep)
    }

    /** Pans by [dx] pixels, as far as the image reaches; false when it could not move at all. */
    fun panBy(dx: Int): Boolean {
        val before = offset
        offset += dx
        updateMatrix()
        return offset != before
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        updateMatrix()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateMatrix()
    }

    private fun updateMatrix() {
        val image = drawable ?: return
        if (width == 0 || height == 0 || image.intrinsicWidth <= 0 || image.intrinsicHeight <= 0) return
        val scale = Math.max(height.toFloat() / image.intrinsicHeight, width.toFloat() / image.intrinsicWidth)
        offset = offset.coerceIn(0f, Math.max(0f, image.intrinsicWidth * scale - width))
        imageMatrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate(-offset, 0f)
        }
    }
}
