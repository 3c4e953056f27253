/*
 * Binds ad rows to a NativeAdView and forwards the view's events to the section page's ad
 * listener. create builds the view and decides whether the platform UnifiedNativeAdView becomes
 * the holder's root. bind then loads the ad's item into that view and wires the callbacks.
 */
package flipboard.ads

import android.view.ViewGroup
import flipboard.ads.SectionPage.AdActionListener as AdEventHandler
import flipboard.app.R
import flipboard.gui.section.item.NativeAdView
import flipboard.service.AdTracker

class AdViewHolder private constructor(
        private val adView: NativeAdView,
        private val nativeAdView: com.google.android.gms.ads.formats.UnifiedNativeAdView?,
        private val eventHandler: AdEventHandler
) : FeedCardViewHolder(nativeAdView ?: adView) {
    override fun bind(packageItem: PackageItemBase) {
        // The item must be an AdHolderRow of AdTracker.AdHolder; any other row type makes this
        // cast throw.
        val adHolder = (packageItem as AdHolderRow<AdTracker.AdHolder>).adHolder
        val ad = adHolder.ad
        val item = ad.item
        nativeAdView?.setNativeAd(item.dfpUnifiedNativeAd)
        // onAdViewed is reported on every bind, with the holder's root view.
        eventHandler.onAdViewed(ad, itemView)
        adView.setItem(item)
        adView.setOnClickListener {
            eventHandler.onAdVisibilityChanged(ad, nativeAdView == null)
        }
        adView.setOnSessionBegun {
            eventHandler.onAdClicked(ad)
        }
        adView.setOnSessionEnded {
            eventHandler.onAdDismissed(ad)
        }
    }

    companion object {
        fun create(parent: ViewGroup, eventHandler: AdEventHandler, hasDivider: Boolean): AdViewHolder {
            val context = parent.context
            val adView = NativeAdView.create(context)
            // Without a divider the ad gets 16dp-style spacing padding on all sides, and no
            // UnifiedNativeAdView is used. The holder's root is then adView itself.
            if (!hasDivider) {
                val padding = adView.context.resources.getDimensionPixelSize(R.dimen.spacing_16)
                adView.setPadding(padding, padding, padding, padding)
            }
            val nativeAdView = if (hasDivider) adView.nativeAdView else null
            return AdViewHolder(adView, nativeAdView, eventHandler)
        }
    }
}
