package flipboard.service

import android.view.View
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys

/**
 * Ad tracking. So far only the holder of a placed ad that the models need; the tracking calls
 * belong to the ads work.
 */
object AdTracker {

    /** A placed ad: the ad, the creative asset chosen for it and the view showing it. */
    open class AdHolder @JvmOverloads constructor(@JvmField val ad: Ad, @JvmField val asset: Ad.Asset? = null) {
        @JvmField var view: View? = null
        internal var brandSafetyKeys: BrandSafetyKeys? = null
    }

    @JvmStatic
    fun track(metricValue: String?, flintAd: Ad?, usageOnly: Boolean, isFromBriefing: Boolean) = trackAdMetric(metricValue, flintAd, usageOnly, isFromBriefing)

    /**
     * Records an ad metric (e.g. "like") of a Flint ad. Sending it to the ad server belongs to the
     * ads work; until then the metric is only written to the device log.
     */
    @JvmStatic
    fun trackAdMetric(metricValue: String?, flintAd: Ad?, usageOnly: Boolean, isFromBriefing: Boolean) {
        android.util.Log.d("flip", "ad metric $metricValue for $flintAd")
    }
}
