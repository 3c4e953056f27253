package flipboard.gui.personal

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * A tile of the following grid: the section's image over a placeholder colour, and its title. The
 * tile is square, as wide as its grid column.
 */
class TocGridTile @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /** The tile's image; reset before each bind so a recycled tile shows no old picture. */
    class TileImageView(context: Context) : ImageView(context) {
        fun reset() {
            ImageManager.with(context) // the app's Picasso is set up by ImageManager, before anything asks for it
            Picasso.with(context).cancelRequest(this)
            setImageDrawable(null)
        }
    }

    val imageView = TileImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val titleView = TextView(context).apply { gravity = Gravity.BOTTOM; setPadding(16, 16, 16, 16) }

    private var boundSection: Section? = null
    val section: Section?
        get() = boundSection

    init {
        addView(imageView, 0, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(titleView, 1, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun setPlaceholderResId(colorRes: Int) {
        imageView.setBackgroundResource(colorRes)
    }

    fun setSection(section: Section) {
        boundSection = section
        titleView.text = section.title
        val image = section.image
        if (!image.isNullOrEmpty()) {
            ImageManager.with(context).load(image).into(imageView)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY))
    }
}
