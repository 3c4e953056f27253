/*
 * Shows a native ad feed item, either as a bare NativeAdView or, when paged, wrapped in a
 * UnifiedNativeAdView that stays hidden until the ad view reports that its session has begun. bind
 * stores the item, attaches the ad, wires click tracking, and starts vendor verification at once
 * unless the ad's sub type is facebook or native_adx. Page offset callbacks then move an existing
 * verification session through start, resume and pause as the page enters and leaves view.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import flipboard.ads.VerificationSession
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.AdTracker
import flipboard.service.Section
import flipboard.util.ViewUtil

class NativeAdItem(private val context: Context, paged: Boolean) : FeedItemView {
    private val itemSpace: Int = context.resources.getDimensionPixelSize(R.dimen.item_space)
    private val itemSpaceOverflow: Int = context.resources.getDimensionPixelSize(R.dimen.item_space_overflow)
    /**
     * Padding goes on the inner view only when not paged; in paged mode the wrapper below carries
     * the same padding instead, so it is not applied twice.
     */
    private val adView: NativeAdView = NativeAdView.create(context, false, true).also { view ->
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        if (!paged) {
            view.setPadding(itemSpace, itemSpace, itemSpace, itemSpaceOverflow)
        }
    }

    /**
     * Null when not paged, so every later use goes through a safe call and the paged-only steps
     * are skipped.
     */
    private val nativeAdView: UnifiedNativeAdView? = when {
        paged -> adView.createNativeAdView().apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setPadding(itemSpace, itemSpace, itemSpace, itemSpaceOverflow)
            visibility = View.GONE
        }
        else -> null
    }

    private lateinit var adItem: FeedItem
    /**
     * getView returns this, so the paged wrapper, not the inner ad view, is what the host adds to
     * its layout.
     */
    private val container: ViewGroup = nativeAdView ?: adView
    private var verificationSession: VerificationSession? = null
    /**
     * Last visibility passed to the page offset callback; comparing against it turns repeated
     * reports into single enter and leave transitions.
     */
    private var pageVisible = false

    override fun getView(): ViewGroup {
        return container
    }

    override fun getItem(): FeedItem? {
        return adItem
    }

    override fun isFullBleed(): Boolean {
        return false
    }

    override fun bind(section: Section?, item: FeedItem?) {
        if (item != null) {
            adItem = item
            val refersTo = item.refersTo
            if (refersTo != null) {
                nativeAdView?.setNativeAd(adItem.dfpUnifiedNativeAd)
                adView.setItem(adItem)
                adView.setOnClickListener(View.OnClickListener {
                    AdTracker.track(ViewUtil.getActivity(adView), section, refersTo.flintAd, refersTo.sourceURL)
                    AdTracker.track(refersTo.clickValue, refersTo.clickTrackingUrls, refersTo.flintAd, false)
                })
                adView.setOnPageOffsetChanged { visible ->
                    verificationSession?.apply {
                        // Runs only when a session already exists. Entering view starts and
                        // resumes it; leaving view pauses it and then startVerification replaces
                        // it with a new session.
                        if (!pageVisible && visible) {
                            start()
                            resume()
                        } else if (pageVisible && !visible) {
                            pause()
                            startVerification()
                        }
                    }
                    pageVisible = visible
                }
                adView.setOnSessionBegun {
                    // Reveals the paged wrapper, hidden since construction, once the ad session
                    // starts.
                    nativeAdView?.visibility = View.VISIBLE
                }
                val adType = adItem.flintAd?.sub_type
                if (adType != "facebook" && adType != "native_adx") {
                    startVerification()
                }
            }
        }
    }

    private fun startVerification() {
        // No session is created when the ad or its verification scripts are null.
        adItem.flintAd?.let { ad ->
            ad.vendor_verification_scripts?.let { scripts ->
                verificationSession = VerificationSession.create(adView, context, scripts, false)
            }
        }
    }

    override fun setClickListener(id: Int, listener: View.OnClickListener?) {}

    override fun canClick(id: Int): Boolean {
        return false
    }
}
