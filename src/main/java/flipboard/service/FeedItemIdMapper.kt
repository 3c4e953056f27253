package flipboard.service

import flipboard.model.FeedItem

/** The app's store of items by id, for screens that open an item by its id. */
internal val FlipboardManager.itemCache: FeedItemCache get() = FeedItemCache

internal fun FeedItemCache.putItems(items: Map<String, FeedItem>) = items.values.forEach { put(it) }

/** Items keyed by their ids. */
object FeedItemIdMapper {
    /** [items] by id (items without one are left out); with [includeChildren], a group's items too. */
    @JvmStatic
    fun mapById(items: List<FeedItem>, includeChildren: Boolean): Map<String, FeedItem> {
        val byId = LinkedHashMap<String, FeedItem>()
        for (item in items) {
            item.id?.let { byId[it] = item }
            if (includeChildren) {
                item.items?.forEach { child -> child.id?.let { byId[it] = child } }
            }
        }
        return byId
    }
}
