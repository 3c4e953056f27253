package flipboard.service

import flipboard.model.FeedItem

/**
 * Item helpers of the sync.
 */
object FeedItemUtils {
    /** The url of the item's article: of its primary item (what it refers to) when [primary]. */
    @JvmStatic
    fun getItemUrl(item: FeedItem, primary: Boolean): String? = (if (primary) item.primaryItem else item).sourceURL
}
