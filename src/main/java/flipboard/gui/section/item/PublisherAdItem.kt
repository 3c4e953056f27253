/*
 * Hosts a DoubleClick PublisherAdView, sizing it from its ad size or, when full bleed, from the
 * space the parent offers, and centering it inside the padding. publisherAdView must be assigned
 * before bind, measure or layout, since each of them reads it. bind adds it as the only child
 * once, and later binds return early. onActiveStateChanged pauses or resumes the ad and forwards
 * the state to the visibility helper, while reportImpression and reportPlayback send the item's ad
 * metrics through AdTracker.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdView
import flipboard.app.R
import flipboard.gui.AdContainerView
import flipboard.service.AdTracker
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.activation.ActiveStateListener
import flipboard.model.FeedItem
import flipboard.util.VisibilityHelper
import flipboard.util.VisibilityHelper.VisibilityListener

/**
 * DoubleClick item view.
 */
class PublisherAdItem(context: Context) : AdContainerView(context), FeedItemView, ActiveStateListener, VisibilityListener {
    private val visibilityHelper = VisibilityHelper(this)
    lateinit var publisherAdView: PublisherAdView
    private lateinit var feedItem: FeedItem
    /**
     * Set after the first non-null bind so the ad view is never added twice; a reused instance
     * keeps its first FeedItem.
     */
    private var bound = false
    var fullBleed: Boolean = false
    var fromBriefing: Boolean = false

    /**
     * Size last applied to the ad view, so setAdSizes runs only when the measured size actually
     * changes.
     */
    private var measuredWidth: Int = 0
    private var measuredHeight: Int = 0

    override fun getView(): PublisherAdItem {
        return this
    }

    override fun getItem(): FeedItem? {
        // Returns null before the first bind instead of reading the uninitialized lateinit.
        return if (::feedItem.isInitialized) feedItem else null
    }

    override fun bind(section: Section?, item: FeedItem?) {
        if (bound) {
            return
        }
        if (item != null) {
            feedItem = item
            fullBleed = item.isMraidAdxFullBleed
            val spaceTop = resources.getDimensionPixelSize(R.dimen.spacing_10)
            val adSize = publisherAdView.adSize
            val adHeight = AndroidUtil.dpToPx(adSize.height.toFloat(), context)

            // Only the height is fixed; the width wraps the ad content, and the same spacing is
            // used as both top and bottom margin.
            val adParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, adHeight)
            adParams.setMargins(adParams.leftMargin, spaceTop, adParams.rightMargin, spaceTop)
            publisherAdView.layoutParams = adParams
            addView(publisherAdView)

            bound = true
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        val top = paddingTop
        val right = r - l - paddingRight
        val bottom = b - t - paddingBottom

        val layoutWidth = right - left
        val layoutHeight = bottom - top

        // Centers the ad in the padded area: a 1080 px wide area with no padding and a used width
        // of 600 px gives nextX = (1080 - 600) / 2 = 240.
        val nextY = top + (layoutHeight - publisherAdView.usedHeight) / 2
        val nextX = left + (layoutWidth - publisherAdView.usedWidth) / 2
        AdContainerView.layoutView(publisherAdView, nextY, nextX, right, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width: Int
        val height: Int
        if (fullBleed) {
            width = View.MeasureSpec.getSize(widthMeasureSpec)
            height = View.MeasureSpec.getSize(heightMeasureSpec)
        } else {
            width = AndroidUtil.dpToPx(publisherAdView.adSize.width.toFloat(), context)
            height = AndroidUtil.dpToPx(publisherAdView.adSize.height.toFloat(), context)
        }
        if (width != measuredWidth || height != measuredHeight) {
            measuredWidth = width
            measuredHeight = height
            // A full bleed ad requests a new AdSize that matches the measured pixels converted
            // back to dp.
            if (fullBleed) {
                publisherAdView.setAdSizes(AdSize(AndroidUtil.pxToDp(measuredWidth, context),
                        AndroidUtil.pxToDp(measuredHeight, context)))
            }
        }
        publisherAdView.measure(
                View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY))
        val parentHeight: Int
        // With no height limit the view wraps the ad plus vertical padding; otherwise it takes the
        // offered height. The width always comes from the spec, even when the ad is narrower.
        if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
            parentHeight = paddingTop + publisherAdView.usedHeight + paddingBottom
        } else {
            parentHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        }
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), parentHeight)
    }

    override fun setClickListener(id: Int, listener: View.OnClickListener?) {

    }

    override fun canClick(id: Int): Boolean {
        return false
    }

    override fun isFullBleed(): Boolean {
        return fullBleed
    }

    override fun onActiveStateChanged(active: Boolean): Boolean {
        visibilityHelper.setActive(active)
        if (active) {
            publisherAdView.resume()
        } else {
            publisherAdView.pause()
        }
        // Returns the state it was given.
        return active
    }

    override fun reportImpression() {
        // Nothing is tracked when the item carries no flint ad data; fromBriefing is passed
        // through to the tracker.
        val flintAdData = feedItem.flintAd
        if (flintAdData != null) {
            AdTracker.track(flintAdData.impressionValue, AdTracker.TrackingEvent.IMPRESSION,
                    flintAdData.impression_tracking_urls, fromBriefing, flintAdData)
        }
    }

    override fun reportPlayback(l: Long) {
        // Sends the viewed metric with the playback value l only when both adMetricValues and its
        // viewed entry exist.
        val adMetricValues = feedItem.adMetricValues
        if (adMetricValues != null) {
            val viewed = adMetricValues.viewed
            if (viewed != null) {
                AdTracker.track(viewed, l, null, null, fromBriefing)
            }
        }
    }

    fun destroy() {
        publisherAdView.destroy()
    }
}
