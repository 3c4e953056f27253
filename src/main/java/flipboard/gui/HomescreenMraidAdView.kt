/*
 * Shows an MRAID ad from a FeedItem in a padded home-screen container, scaled down to fit the
 * width. setAd binds one item: it sizes the inner MraidView from the item's size, wires
 * native-feature callbacks that each report a click, and hooks expand and close to log metrics and
 * add or remove a back handler, then loads the ad script. onMeasure scales the ad and records its
 * scaled size, which onLayout uses to center it. Impressions and playback go to AdManager and
 * AdTracker, and the WebAdController made for preembedded ads is notified of both.
 */
package flipboard.gui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.measurement.WebAdController
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.AdManager
import flipboard.service.AdTracker
import flipboard.service.FlipboardManager
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.activation.ActiveStateListener
import flipboard.util.Navigation
import flipboard.util.UriUtil
import flipboard.util.ViewUtil
import flipboard.util.VisibilityHelper
import flipboard.util.formatFlipboardAndroidUserAgent
import flipboard.util.openItem
import kotlin.math.min

class HomescreenMraidAdView(context: Context) : AdContainerView(context), ActiveStateListener, VisibilityHelper.VisibilityListener {
    /**
     * Its layoutParams width and height hold the ad's unscaled pixel size, which onMeasure reads
     * and scales.
     */
    private val mraidView: MraidView by bindView(R.id.homescreen_mraid_ad_container)
    /**
     * Written by onMeasure and read by onLayout to center the scaled ad.
     */
    private var scaledWidth: Int = 0
    private var scaledHeight: Int = 0
    /**
     * Makes setAd a one-time call: once content is loaded, later calls do nothing, even with a
     * different item.
     */
    private var adBound = false
    private val visibilityTracker = VisibilityHelper(this)
    /**
     * Set only by setAd, so reading it earlier (reportImpression, reportPlayback, any callback)
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var contentItem: FeedItem
    var onMraidViewLoaded: (() -> Unit)? = null
    /**
     * Must be assigned before reportImpression runs for an item that has a flintAd.
     */
    lateinit var adManager: AdManager
    /**
     * Created only after load for preembedded ads, and set to null in reportPlayback so a later
     * playback does not end it twice.
     */
    private var adViewTracker: WebAdController? = null

    init {
        View.inflate(context, R.layout.homescreen_mraid_ad_item, this)
        layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val verticalPadding = resources.getDimensionPixelSize(R.dimen.spacing_20)
        val horizontalPadding = resources.getDimensionPixelSize(R.dimen.spacing_32)
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
    }

    fun setAd(item: FeedItem?) {
        // A null item or an already bound view leaves everything unchanged.
        if (adBound || item == null) {
            return
        }
        contentItem = item
        // With no size on the item, the MraidView keeps the size given by its inflated layout.
        contentItem.size?.let { size ->
            mraidView.layoutParams.also {
                it.width = AndroidUtil.dpToPx(size.width.toFloat(), ViewUtil.getActivity(this))
                it.height = AndroidUtil.dpToPx(size.height.toFloat(), ViewUtil.getActivity(this))
            }
        }

        mraidView.setUserAgentFormatter(UriUtil::formatFlipboardAndroidUserAgent)
        // Only dialing and SMS are declared as supported native features.
        mraidView.setSupportedFeatures(listOf(MraidView.NativeFeature.TEL, MraidView.NativeFeature.SMS))
        mraidView.setMraidNativeFeatureOpenBrowser { url: String ->
            reportClick()
            AdTracker.track(ViewUtil.getActivity(this), null, contentItem.flintAd, url)
        }
        mraidView.setMraidNativeFeatureCallTel { url: String ->
            reportClick()
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
            ViewUtil.getActivity(this).startActivity(intent)
        }
        mraidView.setMraidNativeFeatureSendSms { url: String ->
            reportClick()
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            ViewUtil.getActivity(this).startActivity(intent)
        }
        // Wraps the URL in a new FeedItem of type video so the normal item navigation can open it.
        mraidView.setMraidNativeFeaturePlayVideo { url: String ->
            reportClick()
            val videoItem = FeedItem().apply {
                id = url
                sourceURL = url
                type = "video"
                dateCreated = System.currentTimeMillis()
            }
            Navigation.openItem(ViewUtil.getActivity(this), videoItem, "layout")
        }

        // While the ad is expanded, Back closes it and returns true to consume the press instead
        // of leaving the activity.
        val backHandler = object: FlipboardActivity.BackHandler {
            override fun onBackPressed(): Boolean {
                mraidView.close()
                return true
            }
        }

        mraidView.setMraidViewLoaded {
            contentItem.flintAd?.let { flintAd ->
                if (flintAd.opensdk_preembedded == true) {
                    // Tracker creation waits for FlipboardManager to be ready, so
                    // onMraidViewLoaded can run before adViewTracker exists.
                    FlipboardManager.instance.whenReady {
                        adViewTracker = WebAdController.create(mraidView.webView)
                    }
                }
            }
            onMraidViewLoaded?.invoke()
        }

        // Expanded and closed callbacks are paired: expand registers the back handler, close
        // removes it so Back works normally again.
        mraidView.setMraidViewExpanded {
            val metricValues = contentItem.adMetricValues
            AdTracker.track(metricValues?.tap_to_expand, contentItem.flintAd, true, true)
            ViewUtil.getActivity(this).addBackHandler(backHandler)
        }

        mraidView.setMraidViewClosed {
            val metricValues = contentItem.adMetricValues
            AdTracker.track(metricValues?.collapse, contentItem.flintAd, true, true)
            ViewUtil.getActivity(this).removeBackHandler(backHandler)
        }

        // A missing flintAd or flag counts as false, and a missing script loads an empty string.
        val thirdParty = contentItem.flintAd?.opensdk_preembedded ?: false
        mraidView.loadContent(contentItem.script ?: "", thirdParty)
        adBound = true
    }

    /**
     * Shared by all four native-feature callbacks, so every browser, dial, SMS or video action
     * counts as one click.
     */
    private fun reportClick() {
        AdTracker.track(contentItem.clickValue, contentItem.clickTrackingUrls, contentItem.flintAd, true)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val targetWidth = MeasureSpec.getSize(widthMeasureSpec)
        val availableWidth = targetWidth - paddingLeft - paddingRight
        val scaledView = mraidView
        val originalWidth = scaledView.layoutParams.width
        val originalHeight = scaledView.layoutParams.height
        // The ad keeps its own size and is only scaled down to fit the available width
        val scale = min(availableWidth / originalWidth.toFloat(), 1.0f)
        scaledView.scaleX = scale
        scaledView.scaleY = scale
        scaledWidth = (originalWidth * scale).toInt()
        scaledHeight = (originalHeight * scale).toInt()

        // Scaling pivots on the view's center, so shifting by half the lost size (here (952 -
        // 1200) / 2 = -124) moves the shrunk ad back to the top-left of its slot.
        scaledView.translationX = (scaledWidth - originalWidth) / 2.0f
        scaledView.translationY = (scaledHeight - originalHeight) / 2.0f

        // The child is still measured at full size; only its drawing shrinks, while this view's
        // height uses the scaled height.
        val itemWidthSpec = MeasureSpec.makeMeasureSpec(originalWidth, MeasureSpec.EXACTLY)
        val itemHeightSpec = MeasureSpec.makeMeasureSpec(originalHeight, MeasureSpec.EXACTLY)
        scaledView.measure(itemWidthSpec, itemHeightSpec)
        setMeasuredDimension(targetWidth, paddingTop + scaledHeight + paddingBottom)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        val top = paddingTop
        val right = r - l - paddingRight
        // Leftover width beside the scaled ad, half of which offsets the left edge; 952 px of
        // content and a 600 px ad give an offset of 176.
        val available = (right - left) - scaledWidth
        layoutView(mraidView, top, left + available / 2, right, Gravity.START)
    }

    override fun onActiveStateChanged(isVisible: Boolean): Boolean {
        visibilityTracker.setActive(isVisible)
        // Returns the visibility it was given after passing it to the visibility tracker.
        return isVisible
    }

    /**
     * The tracker is notified first and then passed into logImpression, where it may be null for
     * non-preembedded ads.
     */
    override fun reportImpression() {
        adViewTracker?.notifyImpression()
        contentItem.flintAd?.let { flintAd ->
            adManager.logImpression(flintAd, flintAd.impression_tracking_urls, AdTracker.TrackingEvent.IMPRESSION, adViewTracker)
        }
    }

    /**
     * Sends the on-screen time to the viewed URLs when the item has them, then ends and drops the
     * tracker.
     */
    override fun reportPlayback(millisecondsOnScreen: Long) {
        contentItem.adMetricValues?.viewed?.let { viewedTrackingUrls ->
            AdTracker.track(viewedTrackingUrls, millisecondsOnScreen, null, null, true)
        }
        adViewTracker?.notifyViewEnded()
        adViewTracker = null
    }

    fun collapseMraidView() = mraidView.collapse()
}
