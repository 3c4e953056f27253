package flipboard.ads

import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem
import flipboard.service.Section

/**
 * Magazine header
 */
class MagazineHeaderItem(
        coverItem: SectionCoverItem<FeedItem>,
        /** Source magazine section  */
        val section: Section
) : SectionCoverPackage(PackageFeedAdapter.Companion.ViewType.FEED_HEADER_MAGAZINE, coverItem)
