/*
 * Releases an ad holder's resources by view type: it collapses MRAID views, destroys publisher ad
 * items, and otherwise destroys the holder's DFP unified native ad if there is one.
 */
package flipboard.gui.board

import flipboard.gui.HomescreenMraidAdView
import flipboard.gui.section.item.NativeAdItem
import flipboard.gui.section.item.PublisherAdItem
import flipboard.service.AdTracker

fun AdTracker.AdHolder.recycle() {
    when (view) {
        is HomescreenMraidAdView -> (view as HomescreenMraidAdView).collapseMraidView()
        is PublisherAdItem -> (view as PublisherAdItem).destroy()
        else -> ad.item.dfpUnifiedNativeAd?.destroy()
    }
}
