package flipboard.service

import android.view.View
import flipboard.model.Ad
import flipboard.util.Logger

/**
 * Ad tracking. So far only the holder of a placed ad that the models need; the tracking calls
 * belong to the ads work.
 */
object AdTracker {

    /** A placed ad: the ad, the creative asset chosen for it and the view showing it. */
    open class AdHolder @JvmOverloads constructor(@JvmField val ad: Ad, @JvmField val asset: Ad.Asset? = null) {
        @JvmField var view: View? = null
    }

    @JvmField
    val log: Logger = Logger.getLogger("ads")

    /**
     * Records an ad metric (e.g. "like") of a Flint ad. Only logged until the ad server is
     * reachable from the app.
     */
    @JvmStatic
    fun track(metricValue: String?, flintAd: Ad?, usageOnly: Boolean, isFromBriefing: Boolean) = trackAdMetric(metricValue, flintAd, usageOnly, isFromBriefing)

    @JvmStatic
    fun trackAdMetric(metricValue: String?, flintAd: Ad?, usageOnly: Boolean, isFromBriefing: Boolean) {
        log.debug("ad metric %s for %s", metricValue, flintAd)
    }
}
