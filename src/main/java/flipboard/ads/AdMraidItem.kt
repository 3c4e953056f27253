/*
 * Feed row of type AD_MRAID that wraps an ad holder and its visibility flag.
 */
package flipboard.ads

import flipboard.service.AdTracker

class AdMraidItem(
        adHolder: AdTracker.AdHolder,
        visible: Boolean
) : AdHolderRow<AdTracker.AdHolder>(PackageFeedAdapter.Companion.ViewType.AD_MRAID, adHolder, visible)
