/*
 * Stores each section's feed items, sidebar groups and meta on disk, each kind in its own
 * directory under the app cache, with the section id as the key shared by all three. The three
 * persisters are created lazily, so the app context must be available before the first cache call.
 * Save and read calls are paired by type, so readers must supply the same generic type the writer
 * stored. The observe methods wrap the reads in Observables so callers can move the disk work off
 * the calling thread.
 */
package flipboard.io

import flipboard.json.JsonSerializerAdapter
import flipboard.json.TypeToken
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ServiceConfig
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.background
import flipboard.toolbox.mainThread
import flipboard.toolbox.cache.DiskPersister
import java.io.File
import rx.Observable
import rx.functions.Func1

object ItemCache {
    /**
     * Built on first use only, so merely loading this object never touches the file system.
     */
    private val itemPersister by lazy { ItemPersisterFactory.createPersister() }
    private val sidebarPersister by lazy { SidebarPersisterFactory.createPersister() }
    private val metaPersister by lazy { MetaPersisterFactory.createPersister() }

    @JvmStatic
    fun saveItems(section: Section?, removeFlippableItems: Boolean) {
        trace("ItemCache:saveItemsToDisk")
        section?.let {
            var items = it.items
            // An empty item list writes nothing, so any list saved earlier for this section stays
            // on disk.
            if (items.isNotEmpty()) {
                // And don't save too many to disk
                val maxItemCount = ServiceConfig.instance.maxSavedItemCount
                // The count limit applies only in this branch; otherwise every item is saved.
                if (removeFlippableItems) {
                    val kept = ArrayList<FeedItem>()
                    var total = 0
                    for (item in items) {
                        // A group counts as its child count, or as 1 when it has no child list.
                        // With a limit of 10, items [single, group of 8, single, single] give
                        // totals 1, 9, 10, 11, so the first three are kept and the loop stops at
                        // the fourth.
                        total += if (item.isGroup) item.items?.size ?: 1 else 1
                        if (total > maxItemCount) {
                            break
                        }
                        kept.add(item)
                    }
                    items = kept
                }
                itemPersister.put(it.sectionId, items)
            }
        }
    }

    @JvmStatic
    fun clear(section: Section?) {
        trace("ItemCache:clear")
        section?.let {
            // All three persisters share the section id as key, so clearing removes every cached
            // kind for the section.
            itemPersister.remove(it.sectionId)
            sidebarPersister.remove(it.sectionId)
            metaPersister.remove(it.sectionId)
        }
    }

    @JvmStatic
    fun getItems(section: Section?) : List<FeedItem> {
        // A null section, or a null read result, yields a fresh empty list rather than null.
        return section?.let { readItemsFromDisk2(it.sectionId) } ?: ArrayList()
    }

    @JvmStatic
    fun readItemsFromDisk2(sectionId: String?): List<FeedItem> {
        trace("ItemCache:readItemsFromDisk")
        // The anonymous subclass keeps the generic argument, so the persister can rebuild FeedItem
        // elements and not untyped maps.
        val type = object : TypeToken<ArrayList<FeedItem>>() {}.type
        return sectionId?.let { itemPersister.get<List<FeedItem>>(it, type) } ?: emptyList()
    }

    private object SectionItemsMapper : Func1<Section?, List<FeedItem>> {
        override fun call(s: Section?): List<FeedItem> {
            return toItems(s)
        }

        fun toItems(section: Section?): List<FeedItem>  {
            return getItems(section)
        }
    }

    @JvmStatic
    fun observeItems(section: Section): Observable<List<FeedItem>> {
        // The map step comes after background(), so the disk read runs on the scheduler that
        // operator chooses.
        return Observable.just(section).background().map<List<FeedItem>>(SectionItemsMapper)
    }

    @JvmStatic
    fun saveSidebar(section: Section?) {
        trace("ItemCache:saveSidebarToDisk")
        section?.let { sidebarPersister.put(section.sectionId, section.sidebarGroups) }
    }

    private object SidebarLoader : Func1<String, List<SidebarGroup>>{
        override fun call(sectionId: String): List<SidebarGroup> {
            return readSidebar(sectionId)
        }

        fun readSidebar(sectionId: String): List<SidebarGroup> {
            val type = object : TypeToken<ArrayList<SidebarGroup>>() {
            }.type
            return sidebarPersister.get(sectionId, type) ?: listOf()
        }
    }

    @JvmStatic
    fun observeSidebar(section: Section): Observable<List<SidebarGroup>> {
        // Unlike observeItems, the mapping is placed before background(), and results are handed
        // on through mainThread().
        return Observable.just(section.sectionId).map(SidebarLoader).background().mainThread()
    }

    @JvmStatic
    fun saveMeta(section: Section?) {
        trace("ItemCache:saveMetaToDisk")
        section?.let { metaPersister.put(section.sectionId, section.meta) }
    }

    fun readMeta(section: Section): Section.Meta? {
        // Returns whatever the meta persister gives for a missing entry; no empty default is
        // substituted here.
        return metaPersister.get(section.sectionId, Section.Meta::class.java)
    }

    @JvmStatic
    fun clearAll() {
        itemPersister.clear()
        sidebarPersister.clear()
        metaPersister.clear()
    }

    private fun trace(label: String) {
        // Tracing failures are swallowed so they never stop a cache read or write.
        try {
            AndroidUtil.trace(label)
        } catch (ignored: Exception) {}
    }

    private object ItemPersisterFactory {
        fun createPersister() : DiskPersister {
            val cacheDir = File(FlipboardManager.instance.appContext.cacheDir, "item-cache")
            // The result of mkdir is ignored; if the directory already exists this does nothing.
            cacheDir.mkdir()
            return DiskPersister(cacheDir, JsonSerializerAdapter())
        }
    }

    private object SidebarPersisterFactory {
        fun createPersister() : DiskPersister {
            val cacheDir = File(FlipboardManager.instance.appContext.cacheDir, "sidebar-cache")
            cacheDir.mkdir()
            return DiskPersister(cacheDir, JsonSerializerAdapter())
        }
    }

    private object MetaPersisterFactory {
        fun createPersister() : DiskPersister {
            val cacheDir = File(FlipboardManager.instance.appContext.cacheDir, "meta-cache")
            cacheDir.mkdir()
            return DiskPersister(cacheDir, JsonSerializerAdapter())
        }
    }
}
