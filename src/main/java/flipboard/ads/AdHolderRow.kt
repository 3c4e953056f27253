/*
 * A FlaggedPackage row that also carries a typed ad holder as adHolder.
 */
package flipboard.ads

import flipboard.service.AdTracker

abstract class AdHolderRow<out T : AdTracker.AdHolder>(
        viewType: PackageFeedAdapter.Companion.ViewType,
        val adHolder: T,
        shouldExpand: Boolean
) : FlaggedPackage(viewType, shouldExpand)
