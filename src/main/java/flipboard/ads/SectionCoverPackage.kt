/*
 * Abstract base for section cover rows. It copies the cover item's image, title, description and
 * author fields once, at construction, and subclasses pick the view type. It passes false as the
 * PackageItemBase flag.
 */
package flipboard.ads

import flipboard.ads.PackageFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem
import flipboard.model.ValidImage

abstract class SectionCoverPackage(
        viewType: ViewType,
        coverItem: SectionCoverItem<FeedItem>
) : PackageItemBase(viewType, false) {
    val coverItem: SectionCoverItem<FeedItem> = coverItem
    val image: ValidImage? = coverItem.image
    val title: String? = coverItem.title
    val description: String? = coverItem.description
    val authorLink = coverItem.authorSectionLink
    val authorImage = coverItem.authorImage
}
