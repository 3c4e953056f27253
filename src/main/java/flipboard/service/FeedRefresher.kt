package flipboard.service

import flipboard.json.JsonSerializer
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.model.NglFeedConfig
import flipboard.toolbox.EventListener
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import okhttp3.RequestBody
import okhttp3.ResponseBody

/**
 * Refreshing sections' feeds. The server's updateFeed answer is a stream of JSON values, one per
 * line: a metadata value (type "metadata", with the next pageKey) and then the section's items.
 * A refresh replaces [Section.getItems] (told by a Clear event), a load-more appends to them; each
 * load is told on the section's [Section.itemEventBus], with an Item event per item it brought.
 */
object FeedRefresher {
    private const val PAGE_SIZE = 20

    /** The metadata line of an updateFeed answer. */
    private class FeedMetadata {
        var type: String? = null
        var success = true
        var errormessage: String? = null
        var pageKey: String? = null
        var neverLoadMore = false
        var section: MetadataSection? = null
        var contributors: List<Commentary>? = null
        var sidebarGroups: List<flipboard.model.SidebarGroup>? = null
    }

    /** The section as the metadata line describes it. */
    private class MetadataSection {
        var title: String? = null
        var description: String? = null
        var authorDisplayName: String? = null
        var authorUsername: String? = null
        var authorImage: Image? = null
        var author: Author? = null
        var profileSectionLink: FeedSectionLink? = null
        var mastheadLogoLight: Image? = null
        var mastheadLogoDark: Image? = null
        var dynamicFeed = false
        var magazineContributorsCanInviteOthers = false
        var sourceURL: String? = null
        var sponsoredAuthor: Section.Meta.SponsoredAuthor? = null
        var nglFeedConfig: NglFeedConfig? = null
        var isCuratedPackage = false
        var isShareable = false
        var isRefreshable = false
        var isHidden = false
        var image: Image? = null
        var reason: FeedItem.Reason? = null
        var authorDescription: String? = null
        var magazineTarget: String? = null
        var joinTarget: String? = null
        var isMember = false

        class Author {
            var userid: String? = null
            var authorDisplayName: String? = null
            var authorUsername: String? = null
            var authorImage: Image? = null
        }

        fun applyTo(meta: Section.Meta) {
            meta.description = description
            meta.authorDisplayName = authorDisplayName ?: author?.authorDisplayName
            meta.authorUserId = author?.userid
            meta.authorUsername = authorUsername ?: author?.authorUsername
            meta.authorImage = authorImage ?: author?.authorImage
            meta.profileSectionLink = profileSectionLink
            meta.mastheadLogoLight = mastheadLogoLight
            meta.mastheadLogoDark = mastheadLogoDark
            meta.dynamicFeed = dynamicFeed
            meta.magazineContributorsCanInviteOthers = magazineContributorsCanInviteOthers
            meta.sourceURL = sourceURL
            meta.sponsoredAuthor = sponsoredAuthor
            meta.nglFeedConfig = nglFeedConfig
            meta.isCuratedPackage = isCuratedPackage
            meta.isShareable = isShareable
            meta.isRefreshable = isRefreshable
            meta.isHidden = isHidden
            meta.image = image
            meta.reason = reason
            meta.authorDescription = authorDescription
            meta.magazineTarget = magazineTarget
            meta.joinTarget = joinTarget
            meta.isMember = isMember
        }
    }

    private class FeedPage(val items: List<FeedItem>, val metadata: FeedMetadata?)

    /**
     * Fetches [section] from the server now, unless it is loading already (then false). [sections]
     * (e.g. the picked topics whose items the cover stories gather) are marked to be fetched anew
     * the next time they are shown.
     */
    @JvmStatic
    @JvmOverloads
    fun refreshSectionWithLimit(section: Section?, force: Boolean, sections: List<Section>? = null): Boolean {
        sections?.forEach { it.setDirty(true) }
        section ?: return false
        section.setDirty(force || section.isDirty())
        return load(section, false)
    }

    @JvmStatic
    fun refresh(section: Section, force: Boolean, limit: Int): Boolean = refreshSectionWithLimit(section, force)

    /** The package feed asks for this as its list nears the end: the next page, as [loadMoreSection]. */
    @JvmStatic
    fun refreshSection(section: Section): Boolean = loadMoreSection(section)

    /** Fetches [section] anew (with [force], even if it is not dirty); false when it is loading already. */
    @JvmStatic
    fun refreshSectionWithOptions(section: Section, force: Boolean): Boolean = refreshSectionWithLimit(section, force)

    /** Fetches the next page of [section]; false when there is none or it is loading already. */
    @JvmStatic
    fun loadMoreSection(section: Section): Boolean = load(section, true)

    /** Fetches each of the sections. */
    @JvmStatic
    fun refresh(sections: List<Section>, force: Boolean) {
        sections.forEach { refreshSectionWithLimit(it, force) }
    }

    /** As [refresh], for the sections a grid shows (limit: the most to fetch at once). */
    @JvmStatic
    fun refreshSections(sections: Collection<Section>, force: Boolean, limit: Int) {
        sections.forEach { refreshSectionWithLimit(it, force) }
    }

    /**
     * As [refreshSections], telling [listener] how each section's refresh goes: STARTED, then one
     * end message, FINISHED or FAILED. (pageKey and params are not sent on a refresh.)
     */
    @JvmStatic
    fun refreshSectionsWithOptions(sections: Collection<Section>, force: Boolean, limit: Int, pageKey: String?, params: Map<*, *>, listener: EventListener<Section, Section.Event, Any?>?) {
        sections.forEach { section ->
            if (listener != null) {
                section.itemEventBus.events()
                        .filter { it is Section.ItemEvent.Finished || it is Section.ItemEvent.Error }
                        .first()
                        .subscribe { listener.onEvent(section, if (it is Section.ItemEvent.Error) Section.Event.FAILED else Section.Event.FINISHED, null) }
                listener.onEvent(section, Section.Event.STARTED, null)
            }
            refreshSectionWithLimit(section, force)
        }
    }

    private fun load(section: Section, loadMore: Boolean): Boolean {
        if (section.isLoading || (loadMore && (section.isEof || section.pageKey == null))) {
            return false
        }
        section.isLoading = true
        section.itemEventBus.post(Section.ItemEvent.Loading(loadMore))
        val network = FlipboardManager.instance.flapClient2.client
        val answer = if (loadMore) {
            network.loadMoreForFeed(section.remoteId, PAGE_SIZE, section.pageKey, emptyMap())
        } else {
            network.refreshFeeds(section.remoteId, false, PAGE_SIZE, null, emptyMap(), RequestBody.create(null, ByteArray(0)))
        }
        answer.map { readPage(it) }
                .subscribeOnIo()
                .observeOnMain()
                .subscribe({ page ->
                    section.isLoading = false
                    val metadata = page.metadata
                    if (metadata != null && !metadata.success) {
                        section.itemEventBus.post(Section.ItemEvent.Error(loadMore, java.io.IOException(metadata.errormessage)))
                        section.itemEventBus.post(Section.ItemEvent.Finished(loadMore))
                        return@subscribe
                    }
                    metadata?.section?.let {
                        it.applyTo(section.meta)
                        // the feed names the section as it is now (a board renamed from its guide)
                        if (!it.title.isNullOrEmpty()) section.tocSection.title = it.title
                        section.meta.contributors = metadata.contributors
                        section.itemEventBus.post(Section.ItemEvent.Metadata(loadMore))
                    }
                    metadata?.sidebarGroups?.let { section.sidebarGroups = it }
                    section.pageKey = metadata?.pageKey
                    section.isEof = metadata?.neverLoadMore ?: (metadata?.pageKey == null)
                    if (!loadMore) {
                        section.itemEventBus.post(Section.ItemEvent.Clear(false))
                    }
                    section.setItems(if (loadMore) section.items + page.items else page.items)
                    page.items.forEach { section.itemEventBus.post(Section.ItemEvent.Item(loadMore, it)) }
                    section.setDirty(false)
                    section.lastFetchTime = System.currentTimeMillis()
                    section.itemEventBus.post(Section.ItemEvent.Updated(loadMore))
                    section.itemEventBus.post(Section.ItemEvent.Finished(loadMore))
                }, { error ->
                    section.isLoading = false
                    section.itemEventBus.post(Section.ItemEvent.Error(loadMore, error))
                    section.itemEventBus.post(Section.ItemEvent.Finished(loadMore))
                })
        return true
    }

    private fun readPage(body: ResponseBody): FeedPage {
        val items = ArrayList<FeedItem>()
        var metadata: FeedMetadata? = null
        body.charStream().buffered().useLines { lines ->
            lines.filter { it.isNotBlank() }.forEach { line ->
                if (JsonSerializer.fromJson(line, FeedMetadata::class.java)?.takeIf { it.type == "metadata" }?.let { metadata = it } == null) {
                    JsonSerializer.fromJson(line, FeedItem::class.java)?.let { items.add(it) }
                }
            }
        }
        return FeedPage(items, metadata)
    }
}

/** The form the section screens call: see [FeedRefresher.refreshSectionWithLimit]. */
fun refreshSectionWithLimit(section: Section?, force: Boolean, limit: Int = 0): Boolean = FeedRefresher.refreshSectionWithLimit(section, force)
