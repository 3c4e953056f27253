/*
 * Works out the frame from the elapsed uptime on every draw and asks for another draw while
 * running, so the animation is driven by invalidation and not by a timer. start resets the clock;
 * stop only ends the redraw loop.
 */
package flipboard.gui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Movie
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.SystemClock

/**
 * Plays an animated gif decoded as a Movie, looping, scaled to the drawable's bounds.
 */
class MovieDrawable(private val movie: Movie) : Drawable(), Animatable {

    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private var running = false
    private var startTime = 0L

    override fun getIntrinsicWidth(): Int = movie.width()

    override fun getIntrinsicHeight(): Int = movie.height()

    override fun draw(canvas: Canvas) {
        val duration = movie.duration()
        if (running && duration > 0) {
            // Elapsed time wraps at the duration: in a 1000 ms gif, 2350 ms in shows the frame at
            // 350 ms. A zero duration leaves the movie's time unchanged.
            movie.setTime(((SystemClock.uptimeMillis() - startTime) % duration).toInt())
        }
        val bounds = bounds
        val save = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        if (movie.width() > 0 && movie.height() > 0) {
            // Each axis is stretched on its own: a 100x100 gif in 200x100 bounds is drawn at 2 by
            // 1.
            canvas.scale(bounds.width().toFloat() / movie.width(), bounds.height().toFloat() / movie.height())
        }
        movie.draw(canvas, 0f, 0f, paint)
        canvas.restoreToCount(save)
        if (running) {
            invalidateSelf()
        }
    }

    override fun start() {
        if (!running) {
            running = true
            // Restarting takes the time from now, so the gif begins again from its first frame.
            startTime = SystemClock.uptimeMillis()
            invalidateSelf()
        }
    }

    override fun stop() {
        running = false
    }

    override fun isRunning(): Boolean = running

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Suppress("OverridingDeprecatedMember")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
