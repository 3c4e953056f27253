/*
 * Turns a video feed item into a playable post row. Apart from the images, every field is copied
 * from the video item or fixed.
 */
package flipboard.ads

import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem

class VideoPackage(
        item: VideoItem<FeedItem>,
        size: ValidItem.Size,
        badgeNumber: Int?,
        hasDivider: Boolean
) : PostItem2<VideoItem<FeedItem>>(item, size, badgeNumber, hasDivider) {
    override val title: String? = item.title
    /**
     * The image is used only when it exists and is not flagged noCrop; otherwise images is null.
     */
    override val images = item.image?.takeUnless { it.noCrop }?.let {
        listOf(it)
    }
    /**
     * Video rows never show a description, even when the item has one.
     */
    override val description: String? = null
    override val isHighQuality = (item.contentQuality == "high")
    override val authorLink = item.authorSectionLink
    override val authorName = item.authorDisplayName
    override val sourceDomain = item.sourceDomain
    override val topicLink = item.topicSectionLink
    override val isPlayable: Boolean = true
}
