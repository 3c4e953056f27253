package flipboard.model

import android.graphics.drawable.Drawable
import flipboard.json.BaseModel

/**
 * An image of an item or section: its URLs by size and its original size.
 */
open class Image @JvmOverloads constructor(@JvmField var url: String? = null) : BaseModel() {
    @JvmField var smallURL: String? = null
    @JvmField var mediumURL: String? = null
    @JvmField var largeURL: String? = null
    @JvmField var original_width: Int = 0
    @JvmField var original_height: Int = 0
    @JvmField var attribution: String? = null
    /** The point a crop should keep in view, when the server gives one. */
    @JvmField var focus: ValidImage.Focus? = null
    /** An image already loaded (native ads), not sent as JSON. */
    @Transient @JvmField var drawable: Drawable? = null

    fun hasValidUrl(): Boolean = !image.isNullOrEmpty()

    /** The best URL there is: the largest one. */
    val image: String? get() = largeURL ?: url ?: mediumURL ?: smallURL

    fun getSmallestAvailableUrl(): String? = smallURL ?: mediumURL ?: url ?: largeURL

    /** The smallest URL whose image still covers [width] x [height], judged from the original size. */
    fun getBestFitUrl(width: Int, height: Int): String? {
        if (original_width > 0 && original_height > 0) {
            val scale = maxOf(width.toFloat() / original_width, height.toFloat() / original_height)
            if (scale <= 0.25f && smallURL != null) return smallURL
            if (scale <= 0.5f && mediumURL != null) return mediumURL
        }
        return image
    }
}
