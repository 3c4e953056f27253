package flipboard.ads

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.service.AdManager
import flipboard.service.AdTracker
import java.util.IdentityHashMap

/**
 * Handles ad view tracking.
 */
class AdViewTracker(private val activity: FlipboardActivity, private val adManager: AdManager) : SectionPage.AdActionListener {

    private val sessionsByAd = IdentityHashMap<Ad, VerificationSession>()

    override fun onAdViewed(ad: Ad, adView: View) {
        // creates a viewability verification session
        val vendorScripts = ad.vendor_verification_scripts
        // A session is made only when vendor scripts exist, there is no DFP unified native ad, the
        // sub type is not "facebook" and no impression was logged yet; otherwise any earlier
        // session of this ad is forgotten.
        val session = if (vendorScripts != null && ad.item.dfpUnifiedNativeAd == null && (ad.sub_type != "facebook" && !ad.impressionLogged)) {
            VerificationSession.create(adView, activity, vendorScripts)
        } else null
        if (session != null) sessionsByAd[ad] = session else sessionsByAd.remove(ad)
    }

    override fun onAdClicked(ad: Ad) {
        // starts viewability verification if active
        val session = sessionsByAd[ad]
        session?.start()
        // logs the impression
        adManager.logImpression(ad, ad.impression_tracking_urls, AdTracker.TrackingEvent.IMPRESSION, session)
    }

    override fun onAdDismissed(ad: Ad) {
        // stops viewability verification if active
        // Removed so a later onAdClicked passes null to logImpression instead of the stopped
        // session.
        sessionsByAd.remove(ad)?.stop()
    }

    override fun onAdVisibilityChanged(ad: Ad, visible: Boolean) {
        // A wrapper item defers to the item it refers to, so click tracking reads that item's
        // fields.
        val feedItem = ad.item.refersTo ?: ad.item

        if (visible) {
            // tracks the click-through
            AdTracker.trackClickThrough(activity, null, feedItem.flintAd, feedItem.sourceURL)
        }
        // tracks URLs from the ad.
        AdTracker.trackClick(feedItem.clickValue, feedItem.clickTrackingUrls, feedItem.flintAd, adManager.enabled)
    }
}
