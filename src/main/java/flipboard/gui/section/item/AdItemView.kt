/*
 * Shows an ad page: setAdHolder stores the holder and loads its asset's image, and bind sets the
 * item's title and a click listener. The listener reads the stored holder only when tapped, so the
 * two calls may come in either order.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.AdTracker
import flipboard.service.Section
import flipboard.util.ImageManager
import flipboard.util.ViewUtil

/**
 * A page of an ad: its creative's asset over the whole page and its item's title at the bottom. A
 * tap reports the click and opens the ad's page.
 */
class AdItemView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val image = ImageView(context)
    private val title = TextView(context)
    private var adHolder: AdTracker.AdHolder? = null

    init {
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val padding = resources.getDimensionPixelSize(R.dimen.spacing_16)
        title.setPadding(padding, padding, padding, padding)
        title.setTextColor(Color.WHITE)
        // Black at alpha 160 of 255 behind the white title keeps it readable over any image.
        title.setBackgroundColor(Color.argb(160, 0, 0, 0))
        addView(title, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    fun setAdHolder(section: Section, adHolder: AdTracker.AdHolder) {
        this.adHolder = adHolder
        adHolder.view = this
        ImageManager.with(context).load(adHolder.asset?.url).into(image)
    }

    fun bind(section: Section, item: FeedItem?) {
        title.text = item?.title
        setOnClickListener {
            val ad = adHolder?.ad
            // The item's click value and tracking URLs win, and the ad's are used only where the
            // item's are null. A null item falls back to the ad for both.
            AdTracker.trackClick(item?.clickValue ?: ad?.click_value, item?.clickTrackingUrls ?: ad?.click_tracking_urls, ad, false)
            AdTracker.trackClickThrough(ViewUtil.getActivity(this), section, ad, item?.sourceURL)
        }
    }
}
