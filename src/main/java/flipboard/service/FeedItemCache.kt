/*
 * Holds items by id through weak references, so the garbage collector can reclaim them and lookups
 * then return null.
 */
package flipboard.service

import flipboard.model.FeedItem
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Cache of [FeedItem]s.
 */
internal object FeedItemCache {

    private val cache = WeakHashMap<String, WeakReference<FeedItem>>(200)

    /**
     * Returns the item previously stored under the same id, if it is still reachable.
     */
    fun put(item: FeedItem) = cache.put(item.id, WeakReference(item))?.get()

    operator fun get(id: String) = cache[id]?.get()
}
