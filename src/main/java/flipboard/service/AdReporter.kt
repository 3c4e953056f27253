package flipboard.service

import flipboard.model.Ad

/**
 * Reports follows and unfollows that came from an ad (or a section opened from one).
 */
object AdReporter {
    @JvmStatic
    fun report(via: String?, ad: Ad?, unfollow: Boolean, isFromBriefing: Boolean) {
        AdTracker.trackAdMetric(if (unfollow) "unfollow" else "follow", ad, false, isFromBriefing)
    }
}
