/*
 * Wraps an ad holder as a feed row of the AD_VAST view type, passing the cache flag through.
 */
package flipboard.ads

import flipboard.service.AdTracker

class AdVastItem constructor(
    adHolder: AdTracker.AdHolder,
    fromCache: Boolean
) : AdHolderRow<AdTracker.AdHolder>(PackageFeedAdapter.Companion.ViewType.AD_VAST, adHolder, fromCache)
