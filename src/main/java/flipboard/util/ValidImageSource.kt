/*
 * Exposes a ValidImage through the ImageSource getters.
 */
package flipboard.util

import android.graphics.PointF
import flipboard.model.ValidImage
import flipboard.toolbox.AndroidUtil

 /**
  * Fields are read from the image once, at construction. Missing dominant colors become an empty
  * array and a missing focus becomes a null focal point, while getUrlForSize asks the image each
  * time using the display's x and y dpi.
  */
 class ValidImageSource(private val image: ValidImage) : ImageSource(null) {
    private val url = image.largestAvailableUrl
    private val width = image.originalWidth
    private val height = image.originalHeight
    private val dominantColors = image.dominantColors ?: IntArray(0)
    private val focalPoint = image.focus?.let { PointF(it.x, it.y) }
    private val isStill = image.isStill

    override fun getUrl() = url

    override fun getWidth() = width

    override fun getHeight() = height

    override fun getDominantColors() = dominantColors

    override fun getFocalPoint() = focalPoint

    override fun isStill() = isStill

    override fun getUrlForSize(width: Int, height: Int) =
        image.getBestFitUrl(width, height, AndroidUtil.displayMetrics.xdpi, AndroidUtil.displayMetrics.ydpi)
}
