/*
 * Carries a Section into the feed adapter as a profile-header row.
 */
package flipboard.ads

import flipboard.service.Section

class FeedHeaderProfileItem(val section: Section)
    : PackageItemBase(PackageFeedAdapter.Companion.ViewType.FEED_HEADER_PROFILE, false, null)
