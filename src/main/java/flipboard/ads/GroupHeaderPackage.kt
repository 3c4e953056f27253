/*
 * A GROUP_HEADER row whose title and description are copied from the franchise item when the row
 * is constructed.
 */
package flipboard.ads

import flipboard.ads.PackageFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem

class GroupHeaderPackage(
        franchiseItem: FranchiseItem<FeedItem>
) : PackageItemBase(ViewType.GROUP_HEADER, true) {
    val title = franchiseItem.title
    val description = franchiseItem.description
}
