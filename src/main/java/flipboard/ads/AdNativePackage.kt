/*
 * Wraps an ad holder as a feed row with the constructed native ad view type.
 */
package flipboard.ads

import flipboard.ads.PackageFeedAdapter.Companion.ViewType
import flipboard.service.AdTracker

class AdNativePackage(adHolder: AdTracker.AdHolder, hasDivider: Boolean) : AdHolderRow<AdTracker.AdHolder>(ViewType.AD_CONSTRUCTED_NATIVE, adHolder, hasDivider)
