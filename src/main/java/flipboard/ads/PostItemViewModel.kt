/*
 * Adapts a PostItem<FeedItem> to the PostItem2 view model: the constructor copies the fields it
 * needs once, and the overridden getters expose them under PostItem2's names. The image list is
 * trimmed to croppable images, and the author section's image is used when that step yields null,
 * including when the post has no image list. Size, badge number and the overflow flag go straight
 * to the superclass.
 */
package flipboard.ads

import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.toolbox.ObservableHelper

class PostItemViewModel : PostItem2<PostItem<FeedItem>> {

    override val title: String?
    override val images: List<ValidImage>?
    private val excerpt: String?
    override val isHighQuality: Boolean
    private val authorSectionLink: ValidSectionLink?
    private val authorDisplayName: String?
    override val sourceDomain: String?
    private val topicSectionLink: ValidSectionLink?
    private val isFlagged: Boolean = false

    constructor(item: PostItem<FeedItem>, size: ValidItem.Size, badgeNumber: Int?, showOverflow: Boolean) : super(item, size, badgeNumber, showOverflow) {
        title = item.title
        // Up to three croppable images, otherwise the author's image
        images = item.images?.let { postItemImages ->
            listOf(*postItemImages.filter { !it.noCrop }.take(3).toTypedArray())
                    .let { ObservableHelper.nullIfEmpty(it) }
        } ?: item.authorSectionLink?.image?.let { listOf(*arrayOf(it)) }

        excerpt = item.excerpt
        // Exact, case-sensitive match: "high" gives true, while "High" or a null contentQuality
        // gives false.
        isHighQuality = item.contentQuality == "high"
        authorSectionLink = item.authorSectionLink
        authorDisplayName = item.authorDisplayName
        sourceDomain = item.sourceDomain
        topicSectionLink = item.topicSectionLink
    }

    /**
     * Exposes the post's excerpt as the description.
     */
    override val description: String? get() {
        return excerpt
    }

    override val authorLink: ValidSectionLink? get() {
        return authorSectionLink
    }

    override val authorName: String? get() {
        return authorDisplayName
    }

    override val topicLink: ValidSectionLink? get() {
        return topicSectionLink
    }

    override val isPlayable: Boolean get() {
        return isFlagged
    }
}
