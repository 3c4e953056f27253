/*
 * Turns an audio feed item into a playable post row. Its title is built from the artist and track
 * title, and the album art is the only image. The remaining fields are copied straight from the
 * audio item.
 */
package flipboard.ads

import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.ValidItem

class AudioPackage(
        item: AudioItem<FeedItem>,
        size: ValidItem.Size,
        badgeNumber: Int?,
        hasDivider: Boolean
) : PostItem2<AudioItem<FeedItem>>(item, size, badgeNumber, hasDivider) {
    val itemId: String? = item.id
    /**
     * The artist and title are joined with " - ", so artist "A" and title "B" give "A - B".
     */
    private val byline: String = listOf(item.artist, item.title).joinToString(" - ")
    /**
     * The list holds just the album art, or is null when there is no album art.
     */
    override val images = item.albumArtImage?.let {
        listOf(it)
    }
    override val description = item.description
    /**
     * Only an exact "high" content quality counts as high quality.
     */
    override val isHighQuality = (item.contentQuality == "high")
    override val authorLink = item.authorSectionLink
    override val authorName = item.authorDisplayName
    override val sourceDomain = item.sourceDomain
    override val topicLink = item.topicSectionLink
    override val isPlayable: Boolean = true

    override val title: String
        get() = byline
}
