/*
 * Feed row of the status view type. It precomputes display fields from a status item, including a
 * numbered position label and the service's gray attribution icon URL.
 */
package flipboard.ads

import flipboard.model.FeedItem
import flipboard.model.StatusItem
import flipboard.service.FlipboardManager

class StatusItem2 constructor(
    item: StatusItem<FeedItem>,
    private val position: Int?,
    fromCache: Boolean
) : FeedItemRow<StatusItem<FeedItem>>(PackageFeedAdapter.Companion.ViewType.ITEM_STATUS, item, fromCache) {

    val text: String? = item.text

    /**
     * For example, position 3 gives the label "3."; a null position gives no label.
     */
    val positionLabel: String? = if (position != null) "$position." else null

    val sectionLinks = item.sectionLinks

    val dateCreated = item.dateCreated

    val iconUrl = FlipboardManager.instance.getConfigService(item.service)?.iconAttributionGrayURL

    val authorImage = item.authorImage

    val authorName = item.authorDisplayName

    val authorUsername = item.authorUsername

    val sourceUrl = item.sourceUrl
}
