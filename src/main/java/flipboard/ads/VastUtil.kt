package flipboard.ads

import flipboard.model.FeedItem
import flipboard.model.Tracking

/** Reads what a VAST video ad asks to be told about its playback. */
object VastUtil {
    /**
     * The tracking events of the ad's linear creatives (one per creative that has any), or null
     * when the item has no VAST ad or the ad tracks nothing.
     */
    @JvmStatic
    fun getTrackingUrls(vast: FeedItem.Vast?): List<Tracking>? {
        return vast?.ad?.trackingEvents?.filterNotNull()?.takeIf { it.isNotEmpty() }
    }
}
