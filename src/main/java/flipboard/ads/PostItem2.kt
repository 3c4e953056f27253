/*
 * Describes the data a post row hands to its view holder: title, images, description, author,
 * source domain, topic link, quality and playback flags, and an optional badge number. The item's
 * Size alone picks which of three post view types the row reports.
 */
package flipboard.ads

import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink

abstract class PostItem2<T : ValidItem<FeedItem>>(item: T, size: ValidItem.Size, val badgeNumber: Int?, isInSection: Boolean)
    : FeedItemRow<T>(toViewType(size), item, isInSection) {

    companion object Factory {
        /**
         * This when is an expression with no else, so it must cover every Size value to compile.
         */
        fun toViewType(size: ValidItem.Size) = when (size) {
            ValidItem.Size.Small -> PackageFeedAdapter.Companion.ViewType.ITEM_POST_SMALL
            ValidItem.Size.Medium -> PackageFeedAdapter.Companion.ViewType.ITEM_POST_MEDIUM
            ValidItem.Size.Large -> PackageFeedAdapter.Companion.ViewType.ITEM_POST_LARGE
        }
    }

    abstract val title: String?
    abstract val images: List<ValidImage>?
    abstract val description: String?
    abstract val isHighQuality: Boolean
    abstract val authorLink: ValidSectionLink?
    abstract val authorName: String?
    abstract val sourceDomain: String?
    abstract val topicLink: ValidSectionLink?
    abstract val isPlayable: Boolean
}
