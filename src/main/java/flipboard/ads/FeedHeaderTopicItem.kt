/*
 * Feed row of the FEED_HEADER_TOPIC view type that carries one section for the header.
 */
package flipboard.ads

import flipboard.service.Section

class FeedHeaderTopicItem constructor(
    val section: Section
) : PackageItemBase(
    PackageFeedAdapter.Companion.ViewType.FEED_HEADER_TOPIC,
    false,
    null
)
