package flipboard.util

import android.graphics.PointF
import flipboard.model.Image

/**
 * What ImageManager needs to know of an image to load it: its urls, size, colours and focus.
 */
interface ImageUrlSource {
    fun getUrl(): String?
    fun getUrlForSize(width: Int, height: Int): String?
    fun getWidth(): Int
    fun getHeight(): Int
    fun getDominantColors(): IntArray
    fun getFocalPoint(): PointF?
    fun isStill(): Boolean
}

/**
 * The source of a plain [Image]: it has urls and a size, but no colours and no focus point.
 */
open class ImageSource(private val image: Image?) : ImageUrlSource {
    override fun getUrl(): String? = image?.image

    override fun getUrlForSize(width: Int, height: Int): String? = image?.getBestFitUrl(width, height)

    override fun getWidth(): Int = image?.original_width ?: 0

    override fun getHeight(): Int = image?.original_height ?: 0

    override fun getDominantColors(): IntArray = IntArray(0)

    override fun getFocalPoint(): PointF? = null

    override fun isStill(): Boolean = false

    override fun toString(): String = "ImageSource(${getUrl()})"
}
