/*
 * Ad row of the AD_SHADOW view type that also carries the floating ad view whose size the
 * placeholder copies.
 */
package flipboard.ads

import android.view.View
import flipboard.service.AdTracker

class FloatingAdItem constructor(
    adHolder: AdTracker.AdHolder,
    val floatingView: View,
    fromCache: Boolean
) : AdHolderRow<AdTracker.AdHolder>(
    PackageFeedAdapter.Companion.ViewType.AD_SHADOW,
    adHolder,
    fromCache
)
