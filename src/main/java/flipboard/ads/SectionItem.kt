/*
 * Turns a section link item into a feed row whose view type follows the item's size. It
 * precomputes the image, title and author fields that the holder displays.
 */
package flipboard.ads

import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.util.FeedTextFormatter

class SectionItem constructor(
    item: SectionLinkItem<FeedItem>,
    size: ValidItem.Size,
    fromCache: Boolean
) : FeedItemRow<SectionLinkItem<FeedItem>>(toViewType(size), item, fromCache) {

    val image: ValidImage? = item.image

    /**
     * Only topic links get hashtag decoration; any other feed type keeps the raw title.
     */
    val title: CharSequence? = if (item.feedType == "topic") {
        FeedTextFormatter.decorateHashtag(item.title)
    } else {
        item.title
    }

    val authorName: String? = item.authorDisplayName

    val authorImage: ValidImage? = item.authorImage

    companion object {

        /**
         * Maps each of the three sizes to its own section view type; the when has no else branch,
         * so it must cover every size.
         */
        fun toViewType(size: ValidItem.Size): PackageFeedAdapter.Companion.ViewType {
            return when (size) {
                ValidItem.Size.Small -> PackageFeedAdapter.Companion.ViewType.ITEM_SECTION_SMALL
                ValidItem.Size.Medium -> PackageFeedAdapter.Companion.ViewType.ITEM_SECTION_MEDIUM
                ValidItem.Size.Large -> PackageFeedAdapter.Companion.ViewType.ITEM_SECTION_LARGE
            }
        }
    }
}
