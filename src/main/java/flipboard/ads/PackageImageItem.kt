/*
 * Copies the image, title, author link, author name and source domain out of an ImageItem into an
 * ITEM_IMAGE feed row. PackageImageViewHolder reads these values.
 */
package flipboard.ads

import flipboard.model.FeedItem
import flipboard.model.ImageItem
import flipboard.model.ValidImage
import flipboard.model.ValidSectionLink

class PackageImageItem(
        item: ImageItem<FeedItem>,
        visible: Boolean
) : FeedItemRow<ImageItem<FeedItem>>(PackageFeedAdapter.Companion.ViewType.ITEM_IMAGE, item, visible) {
    val image: ValidImage = item.image
    val title: String = item.title
    val authorSectionLink: ValidSectionLink? = item.authorSectionLink
    val authorDisplayName: String? = item.authorDisplayName
    val sourceDomain: String? = item.sourceDomain
}
