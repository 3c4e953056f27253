/*
 * Fetches activity (commentary) data for feed items, tracks which ids are already in flight, and
 * keeps a bounded JSON cache to answer when there is no connection, no wifi, or the request fails.
 * buildActivityMap picks fetchable items keyed by activity id. fetchActivity passes those keys to
 * fetchActivityForIds and writes each returned item back onto its FeedItem with an absolute
 * expiry. Every successful network result also fills cachedItems, which resolveFromCache reads.
 */
package flipboard.service

import android.util.ArrayMap
import android.util.Log
import flipboard.gui.section.Group
import flipboard.json.JsonSerializationWrapper
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.toolbox.ObservableHelper
import flipboard.toolbox.events.EmptySubscriber
import flipboard.util.Logger
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class ActivityCache {
    /**
     * Used as a concurrent set of ids being fetched: putIfAbsent both tests and claims an id, so
     * two overlapping calls cannot both request it.
     */
    private val pendingIds = ConcurrentHashMap<String, String>()
    /**
     * Access-ordered map of id to serialized item JSON, so reads refresh recency and
     * ActivityLruMap drops the least recently used entry; synchronized because it is written from
     * the fetch callback and read from resolveFromCache.
     */
    private val cachedItems: MutableMap<String, String> = Collections.synchronizedMap(ActivityLruMap(100, 1.0f, true))

    fun fetchActivity(itemMap: Map<String, FeedItem>) {
        fetchActivityForIds(itemMap.keys) { result ->
            val resultItems = result.items
            if (resultItems == null) {
                if (logger.isEnabled) {
                    Log.d(if (logger === Logger.main) Logger.registry.tag else Logger.registry.tag + ": " + logger.name, "invalid result")
                }
                return@fetchActivityForIds
            }
            if (logger.isEnabled) {
                Log.d(if (logger === Logger.main) Logger.registry.tag else Logger.registry.tag + ": " + logger.name, "result $resultItems")
            }
            val time = System.currentTimeMillis()
            for (activityItem in resultItems) {
                val flipboardItem = itemMap[activityItem.id]
                if (flipboardItem == null) {
                    if (logger.isEnabled) {
                        Log.d(if (logger === Logger.main) Logger.registry.tag else Logger.registry.tag + ": " + logger.name, "null item for " + activityItem.id)
                    }
                } else {
                    // ttl is in seconds and becomes an absolute millisecond expiry, e.g. ttl 60 at
                    // time T gives T + 60000; returned ids not in itemMap are only logged.
                    flipboardItem.setActivity(activityItem, activityItem.ttl * 1000 + time)
                }
            }
        }
    }

    fun fetchActivityForIds(ids: Collection<String>, onFetchSuccess: (CommentaryResult) -> Unit) {
        // Ids containing "synthetic" short-circuit before putIfAbsent, so they are never claimed;
        // any other id is kept only if this call is the one that claimed it.
        val idsToFetch = ids.filter { id -> !(id.contains("synthetic") || pendingIds.putIfAbsent(id, id) != null) }
        if (logger.isEnabled) {
            Log.d(if (logger === Logger.main) Logger.registry.tag else Logger.registry.tag + ": " + logger.name, "${idsToFetch.size} of ${ids.size} ids need fetching")
        }
        // The callback still runs with an empty list when every id was already pending or
        // synthetic.
        if (idsToFetch.isEmpty()) {
            // No work needs to be done
            val result = CommentaryResult()
            result.items = emptyList()
            onFetchSuccess(result)
            return
        }
        // The offline and cellular paths release the claimed ids at once, since no request will
        // finish to release them, then answer from the cache.
        if (!FlipboardManager.instance.networkManager2.isConnected) {
            pendingIds.keys.removeAll(idsToFetch)
            if (logger.isEnabled) {
                Log.d(if (logger === Logger.main) Logger.registry.tag else Logger.registry.tag + ": " + logger.name, "not fetching activity for ${idsToFetch.size} items, no connection")
            }
            resolveFromCache(idsToFetch, onFetchSuccess)
            return
        }
        if (FlipboardManager.instance.networkManager2.isCellular) {
            pendingIds.keys.removeAll(idsToFetch)
            if (logger.isEnabled) {
                Log.d(if (logger === Logger.main) Logger.registry.tag else Logger.registry.tag + ": " + logger.name, "not fetching activity for ${idsToFetch.size} items, no wifi")
            }
            resolveFromCache(idsToFetch, onFetchSuccess)
            return
        }
        if (logger.isEnabled) {
            Log.d(if (logger === Logger.main) Logger.registry.tag else Logger.registry.tag + ": " + logger.name, "fetching activity for ${idsToFetch.size} items")
        }
        // A null result gives no callback and an error falls back to the cache; either way the ids
        // stay claimed one second after the request ends, so they are not requested again right
        // away.
        ObservableHelper.wrap(FlipboardManager.instance.flapClient2.client.getActivity(idsToFetch))
                .doOnNext { result ->
                    if (result != null) {
                        cacheResult(result)
                        onFetchSuccess(result)
                    }}.doOnError {
                        resolveFromCache(idsToFetch, onFetchSuccess)
                    }.doOnTerminate { FlipboardManager.instance.postDelayed(1000) {
                        pendingIds.keys.removeAll(idsToFetch)
                    } }.subscribe(EmptySubscriber())
    }

    /**
     * A cached entry is deserialized; an uncached id gets a blank item holding only its id with
     * ttl 10, so fetchActivity gives it a 10-second expiry; a cached entry that fails to parse is
     * dropped. An empty list returns without calling back.
     */
    private fun resolveFromCache(idsToFetch: List<String>, callback: (CommentaryResult) -> Unit) {
        if (idsToFetch.isEmpty()) {
            return
        }
        var found = 0
        val resultItems = idsToFetch.mapNotNull { id ->
            var data: String? = cachedItems[id]
            if (data != null) {
                val item: CommentaryResult.Item? = JsonSerializationWrapper.fromJson(data, CommentaryResult.Item::class.java)
                if (item != null) {
                    // set the TTL to some large value
                    item.ttl = 60
                    ++found
                    return@mapNotNull item
                }
            } else {
                val item: CommentaryResult.Item = CommentaryResult.Item.make()
                item.id = id
                item.ttl = 10
                return@mapNotNull item
            }
            null
        }
        if (found > 0) {
            if (logger.isEnabled) {
                Log.d(if (logger === Logger.main) Logger.registry.tag else Logger.registry.tag + ": " + logger.name, "found $found cached entries of ${idsToFetch.size}")
            }
        }
        val result = CommentaryResult()
        result.items = resultItems
        callback(result)
    }

    private fun cacheResult(result: CommentaryResult) {
        result.items?.forEach { item -> cachedItems[item.id] = JsonSerializationWrapper.toJson(item) }
    }

    private class ActivityLruMap(initialCapacity: Int, loadFactor: Float, accessOrder: Boolean) : LinkedHashMap<String, String>(initialCapacity, loadFactor, accessOrder) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>): Boolean {
            // Evicts once the map grows past 1000 entries; the 100 passed in is only the initial
            // capacity.
            return size > 1000
        }
    }

    companion object {
        private val logger = Logger.registry.getLogger("activity")

        /**
         * With fetchRefersToAndReferredBy, the input also takes each item's refersTo and its child
         * items; each candidate's primaryItem and its crossPosts are added if fetchable now, and a
         * later item with the same activity id replaces an earlier one.
         */
        fun buildActivityMap(items: List<FeedItem>, fetchRefersToAndReferredBy: Boolean): Map<String, FeedItem> {
            if (items.isEmpty()) {
                return emptyMap()
            }

            val topItems = if (fetchRefersToAndReferredBy) {
                val topLevelItems = items + items.mapNotNull { i -> i.refersTo }
                topLevelItems + items.flatMap { item -> item.items ?: emptyList() }
            } else {
                items
            }

            val map: MutableMap<String, FeedItem> = ArrayMap()
            val time = System.currentTimeMillis()
            val fetchableItems = topItems.map { item -> item.primaryItem }
            fetchableItems.forEach { item ->
                if (item.canFetchActivity() && item.shouldFetchActivity(time)) {
                    val activityId = item.itemActivityId
                    if (activityId != null) {
                        map[activityId] = item
                    }
                }
                item.crossPosts?.forEach { crossItem ->
                    if (crossItem.canFetchActivity() && crossItem.shouldFetchActivity(time)) {
                        val activityId = crossItem.itemActivityId
                        if (activityId != null) {
                            map[activityId] = crossItem
                        }
                    }
                }
            }
            return map
        }

        /**
         * Fetches the groups within two of i; only if that finds something does it add groups up
         * to five away, minus the inner range. E.g. i=1 with 10 groups: inner 0..3, outer 0..6, so
         * groups 4..6 are added, and their entries win on a shared key.
         */
        fun prefetchActivity(i: Int, groups: List<Group>) {
            val fromItem = (i - 2).coerceAtLeast(0)
            val toItem = (i + 2).coerceAtMost(groups.size - 1)

            // use a pretty small range for the items that we immediately fetch activity + refersTo/referredBy
            val activityFlipboardItems = (fromItem..toItem).flatMap { items -> groups[items].items }
            val activityToFetch = buildActivityMap(activityFlipboardItems, true)
            if (activityToFetch.isNotEmpty()) {
                val referredFromItem = (i - 5).coerceIn(0, fromItem)
                val referredToItem = (i + 5).coerceIn(toItem, groups.size - 1)

                // broader range just for fetching the referred-by items
                val refersToFlipboardItems = ((referredFromItem..referredToItem) - (fromItem..toItem)).flatMap { items -> groups[items].items }
                val fullActivityMap = activityToFetch + buildActivityMap(refersToFlipboardItems, true)
                FlipboardManager.instance.activityFetcher2.fetchActivity(fullActivityMap)
            }
        }
    }

}
