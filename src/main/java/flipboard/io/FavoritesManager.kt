/*
 * Keeps the signed-in user's favorite sections in step with the server and a disk cache whose keys
 * come from UserDataCache, and publishes reloads on the events subject. loadFavorites reads the
 * cached list and its version, falls back to the network when the cache is absent or older than
 * cachedVersion, and turns each feed entry into a Section that is also remembered in the in-memory
 * sections set. The add, remove and move calls send cachedVersion with the request, then drop the
 * cached list and run loadFavorites again, so each change ends with a fresh fetch. An init block
 * watches load events and fetches all boards when a topic section lacks a root topic.
 */
package flipboard.io

import flipboard.json.TypeToken
import flipboard.model.FeedSection
import flipboard.model.TocSection
import flipboard.model.flapresponse.AddFavoritesResponse
import flipboard.model.flapresponse.FavoritesResponse
import flipboard.service.FlipboardManager
import flipboard.service.MaxFavoritesReachedException
import flipboard.service.Section
import flipboard.toolbox.events.BufferedSubject
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.events.SimpleSubscriber
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageEventFactory
import flipboard.util.TimeUtil
import rx.Observable
import java.util.concurrent.TimeUnit

object FavoritesManager {

    @JvmField
    val events = BufferedSubject<FavoritesEvent>()

    /**
     * In-memory set of each Section built by loadFavorites, read by findSection, containsSection
     * and getSectionCount; writes swap in a new set under the object's monitor rather than
     * changing it in place.
     */
    private var sections: Set<Section> = setOf()

    @JvmStatic
    fun clearCache() {
        // Clears the whole shared persister, not only the favorites key, so the stored version
        // goes too.
        UserDataCache.getPersister().clear()
        sections = emptySet()
    }

    /**
     * Version of the favorites last stored, 0 when none is stored; it is sent with each favorites
     * request, and loadFavorites ignores a cached list whose own version is below it.
     */
    @JvmStatic
    var cachedVersion: Int
        get() = UserDataCache.getPersister().get(UserDataCache.getVersionKey(), Int::class.java) ?: 0
        set(value) {
            UserDataCache.getPersister().put(UserDataCache.getVersionKey(), value)
        }

    fun getSectionCount() = sections.size

    /** The favourites as cached on disk, with their version (for bug reports); null when none are. */
    @JvmStatic
    fun getCacheContents(): FavoritesWithVersion? =
            UserDataCache.getPersister().get<FavoritesWithVersion>(UserDataCache.getFavoritesKey(), object : TypeToken<FavoritesWithVersion>() {}.type)

    /**
     * Load favorite sections from the user cache or the network.
     */
    @JvmStatic
    fun loadFavorites(): Observable<List<Section>> {
        // Set only when a network response arrives; the last doOnNext checks it so that a list
        // served from the disk cache does not emit SectionsLoaded.
        var shouldTriggerStartupFavoritesLoad = false
        // Logged-out users get an empty list without touching the cache or the network.
        return if (FlipboardManager.instance.currentUser.isLoggedIn()) {
            val observable = Observable.fromCallable {
                val type = object : TypeToken<FavoritesWithVersion>() {}.type
                // Any failure while reading or casting the cached entry counts as no cache, which
                // sends the flow to the network.
                try {
                    UserDataCache.getPersister().get<FavoritesWithVersion>(UserDataCache.getFavoritesKey(), type)?.also { cached ->
                        // make sure the cached entries were restored as FeedSection instances
                        cached.value?.forEach { it as FeedSection }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
                .subscribeOnIo()
                .flatMap { cached ->
                    val cachedResults = cached?.value?.takeIf { cached.version >= cachedVersion }?.let {
                        Observable.just(it)
                    }
                    // The cached list is reused only if its version is at least cachedVersion: a
                    // cache at version 5 with cachedVersion 5 is used, while a cache at 4 with
                    // cachedVersion 6 calls getFavorites. With null results the older cached list
                    // is returned, and on error the cached list or an empty list, so this stream
                    // does not fail.
                    cachedResults ?: FlipboardManager.instance.flapClient2.network.getFavorites(cachedVersion, TimeUtil.getLocalTimeInSeconds())
                        .doOnNext { response ->
                            if (response.results != null) {
                                UserDataCache.getPersister().put(
                                    UserDataCache.getFavoritesKey(),
                                    FavoritesWithVersion(response.results, response.version)
                                )
                                cachedVersion = response.version
                            }
                            shouldTriggerStartupFavoritesLoad = true
                        }
                        .map { it.results ?: cached?.value ?: emptyList() }
                        .onErrorReturn { cached?.value ?: emptyList() }
                }
                .map { feedSections ->
                    feedSections.map { feedSection ->
                        val section = FlipboardManager.instance.currentUser.findSection(feedSection.remoteid)
                            ?: sections.find { it.remoteId == feedSection.remoteid }
                            ?: Section(TocSection(feedSection.remoteid).apply {
                                set_private(feedSection._private)
                                setService(feedSection.service)
                                setTitle(feedSection.title)
                                setDescription(feedSection.description)
                                setImage(feedSection.image)
                                setFeedType(feedSection.feedType)
                                setBoardId(feedSection.boardId)
                                setSubsections(feedSection.subsections ?: emptyList())
                            })

                        // The section comes from the current user's sections first, then from
                        // earlier loads, and only otherwise is built from the feed entry; in each
                        // case favoriteKey becomes the remote id, which removeFavorites and
                        // optOutCarouselFavorite2 later send.
                        section.favoriteKey = section.tocSection.remoteid
                        // Sections already held are kept, so the set only grows here and shrinks
                        // only in removeFavorites or clearCache.
                        synchronized(this@FavoritesManager) { sections = sections.plus(section) }

                        // Copied on every load, reused sections included, so these values follow
                        // the latest feed data.
                        section.meta.apply {
                            mastheadLogoDark = feedSection.mastheadLogoDark
                            dynamicFeed = feedSection.dynamicFeed
                        }
                        section
                    }
                }
                .doOnNext { sections ->
                    sections.forEach { it.isFavorite = true }
                    if (shouldTriggerStartupFavoritesLoad) { // don't emit favorites that come from caches
                        events.emit(FavoritesEvent.SectionsLoaded(sections))
                    }
                }
            observable
        } else {
            Observable.just(emptyList())
        }
    }

    /**
     * Drops the cached list but keeps the version, so the following loadFavorites finds no cache
     * and fetches from the server.
     */
    private fun refreshFavorites(): Observable<List<Section>> {
        UserDataCache.getPersister().remove(UserDataCache.getFavoritesKey())
        return loadFavorites()
    }

    /**
     * The usage event is logged when this is called, before the request runs, so it is recorded
     * even if the server call fails.
     */
    @JvmStatic
    fun addFavorite2(sectionToAdd: Section, from: String): Observable<List<Section>> {
        trackFavoriteEvent(sectionToAdd, UsageEvent.EventAction.favorite, from)
        return FlipboardManager.instance.flapClient2.network.addFavorite(
            cachedVersion,
            sectionToAdd.remoteId,
            sectionToAdd.title,
            sectionToAdd.image
        ).updateAfterAdd()
    }

    @JvmStatic
    fun addFavorites(sectionsToAdd: List<Section>, from: String): Observable<List<Section>> {
        sectionsToAdd.forEach { trackFavoriteEvent(it, UsageEvent.EventAction.favorite, from) }
        return FlipboardManager.instance.flapClient2.network.addFavorites(cachedVersion, sectionsToAdd.map { it.remoteId }).updateAfterAdd()
    }

    /**
     * On failure the favorites sent back are cached with their version, then the stream errors
     * with MaxFavoritesReachedException when maxReached is set and IllegalStateException
     * otherwise; on success the cache is dropped and favorites reloaded.
     */
    private fun Observable<AddFavoritesResponse>.updateAfterAdd(): Observable<List<Section>> {
        return this
            .subscribeOnIo()
            .doOnNext { resp ->
                if (!resp.success) {
                    // keep the favorites the server sent back with the failed response
                    val favorites = resp.favorites
                    if (favorites != null) {
                        UserDataCache.getPersister().put(
                            UserDataCache.getFavoritesKey(),
                            FavoritesWithVersion(favorites.results, favorites.version)
                        )
                        cachedVersion = favorites.version
                    }
                    throw if (resp.maxReached) MaxFavoritesReachedException() else IllegalStateException()
                }
            }
            .flatMap { this@FavoritesManager.refreshFavorites() }
    }

    /**
     * Section id, origin, type, ad type and referring section id are always set; the ad id only
     * when it is positive.
     */
    private fun trackFavoriteEvent(section: Section, action: UsageEvent.EventAction, from: String) {
        UsageEvent.create(
            action,
            UsageEvent.EventCategory.section
        ).apply {
            set(
                UsageEvent.CommonEventData.section_id,
                section.remoteId
            )
            set(
                UsageEvent.CommonEventData.nav_from,
                from
            )
            set(
                UsageEvent.CommonEventData.type,
                UsageEventFactory.getSectionType(section)
            )
            if (section.adId > 0) {
                set(
                    UsageEvent.CommonEventData.ad_id,
                    section.adId
                )
            }
            set(
                UsageEvent.CommonEventData.ad_type,
                section.adType
            )
            set(
                UsageEvent.CommonEventData.referring_section_id,
                section.referringSectionId
            )
        }.submit()
    }

    @JvmStatic
    fun removeFavorites(sectionsToRemove: Iterable<Section>, from: String): Observable<List<Section>> {
        sectionsToRemove.forEach {
            trackFavoriteEvent(it, UsageEvent.EventAction.unfavorite, from)
        }

        // Removal is keyed by favoriteKey, not remoteId. On success the removed sections leave the
        // in-memory set; either way the list is then fetched again from the server.
        return FlipboardManager.instance.flapClient2.network.removeFavorites(cachedVersion, sectionsToRemove.map { it.favoriteKey }).subscribeOnIo()
                .doOnNext { response ->
                    if (response.success) {
                        synchronized(this@FavoritesManager) { sections = sections.filterNot { it in sectionsToRemove }.toSet() }
                    }
                }
                .flatMap { this@FavoritesManager.refreshFavorites() }
    }

    @JvmStatic
    fun moveFavorite2(fromIndex: Int, toIndex: Int): Observable<List<Section>> {
        // Indexes are sent as given, and the reordered list is then fetched again from the server.
        return FlipboardManager.instance.flapClient2.network.moveFavorite(cachedVersion, fromIndex, toIndex).subscribeOnIo().flatMap {
            this@FavoritesManager.refreshFavorites()
        }
    }

    /**
     * Returns nothing to the caller; the response goes through applyFavoritesResponse and the
     * stream is subscribed with an EmptySubscriber.
     */
    fun optOutCarouselFavorite2(section: Section) {
        FlipboardManager.instance.flapClient2.network.optOutCarouselFavorite(listOf(section.favoriteKey)).subscribeOnIo()
                .applyFavoritesResponse()
                .subscribe(EmptySubscriber())
    }

    /**
     * Checks for favorite updates and emits [FavoritesManager.FavoritesEvent.SectionsLoaded]
     * if the fetched response contains results.
     * If there's an error, nothing will be emitted.
     */
    fun syncFavorites() {
        // No request is made when the current user may not sync favorites.
        if (!FlipboardManager.instance.currentUser.canSyncFavorites()) {
            return
        }

        val observable = FlipboardManager.instance.flapClient2.network.getFavorites(cachedVersion, TimeUtil.getLocalTimeInSeconds()).subscribeOnIo()
                .applyFavoritesResponse()
        observable.subscribe(SimpleSubscriber())
    }

    /**
     * When results are present, the list and version are cached, then loadFavorites runs; since
     * the cache now holds the current version that load reads from disk, and loadFavorites emits
     * nothing for cached data, so this block emits SectionsLoaded itself.
     */
    private fun Observable<FavoritesResponse>.applyFavoritesResponse(): Observable<FavoritesResponse> {
        return this.doOnNext { response ->
            if (response.results != null) {
                // update caches
                UserDataCache.getPersister().put(
                    UserDataCache.getFavoritesKey(),
                    FavoritesWithVersion(response.results, response.version)
                )
                cachedVersion = response.version

                // notify listeners of the reloaded sections
                loadFavorites().doOnNext { sections ->
                    events.emit(FavoritesEvent.SectionsLoaded(sections))
                }.subscribe(EmptySubscriber())
            }
        }
    }

    @JvmStatic
    fun findSection(sectionId: String): Section? {
        // Matches with matchesId over the sections built so far; null when none match or before
        // the first load.
        return sections.find { it.matchesId(sectionId) }
    }

    fun containsSection(section: Section): Boolean {
        // Compares with isSame rather than equality.
        return sections.any { it.isSame(section) }
    }

    /**
     * Returns the persister's dump of every stored entry, not only the favorites.
     */
    @JvmStatic
    fun getFavoritesFlow(): Map<String, Any?> = UserDataCache.getPersister().dump()

    /**
     * With the 3-second debounce, a burst of matching loads causes a single fetchAllBoards call,
     * made once 3 seconds pass without another matching event.
     */
    init {
        // refresh when loaded favorites contain topic sections without a root topic
        events.events.filter {
            it is FavoritesEvent.SectionsLoaded && it.sectionList.any { section ->
                section.isTopic && section.meta.rootTopic == null
            }
        }
            .debounce(3, TimeUnit.SECONDS)
            .doOnNext {
                FlipboardManager.instance.flapClient2.fetchAllBoards().subscribeOnIo().subscribe(EmptySubscriber())
            }.subscribe()
    }

    /**
     * SectionsLoaded is the only variant emitted here; the other two carry just a remote id.
     */
    sealed class FavoritesEvent {
        class SectionsLoaded(val sectionList: List<Section>) : FavoritesEvent()
        class SectionRemoved(val remoteId: String) : FavoritesEvent()
        class SectionAdded(val remoteId: String) : FavoritesEvent()
    }
}
