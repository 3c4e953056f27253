/*
 * Wraps an ad holder as a feed row with the native DFP ad view type.
 */
package flipboard.ads

import flipboard.ads.PackageFeedAdapter.Companion.ViewType
import flipboard.service.AdTracker

class AdDfpPackage(adHolder: AdTracker.AdHolder, hasDivider: Boolean) : AdHolderRow<AdTracker.AdHolder>(ViewType.AD_CONSTRUCTED_NATIVE_DFP, adHolder, hasDivider)
