package flipboard.ads

import flipboard.model.FeedItem
import flipboard.model.StatusItem
import flipboard.model.ValidSectionLink

/**
 * Item holding the intro text of a package and its author.
 */
class PackageIntroItem(
        item: StatusItem<FeedItem>
) : FeedItemRow<StatusItem<FeedItem>>(PackageFeedAdapter.Companion.ViewType.ITEM_INTRO, item, false) {
    val text: String? = item.text
    /**
     * Title and description are null when the item has no author section link.
     */
    val authorTitle: String? = item.authorSectionLink?.title
    val authorDescription: String? = item.authorSectionLink?.description
    val authorSectionLink: ValidSectionLink? = item.authorSectionLink
}
