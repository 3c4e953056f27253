/*
 * Keeps the ordered list of rows for a RecyclerView that shows a package section, builds those
 * rows from feed items, inserts ad rows into it and draws dividers between rows. Callers feed
 * items one at a time through addItem. The first call can add a sponsor header and a header or
 * cover row, then addItemsOf expands each item, or each member of a group, into rows through
 * createItemModel. placeAd counts content rows after the last placed ad and inserts one ad row,
 * and then drops the rows at the indices the ad manager returns. Every change to the shared items
 * list is followed by the matching notify call, and clear resets the list and the numbering start.
 */
package flipboard.ads

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.view.ViewGroup
import flipboard.gui.board.recycle
import flipboard.model.ActivityItem
import flipboard.model.AudioItem
import flipboard.model.AuthorCore
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.ImageItem
import flipboard.model.ItemCore
import flipboard.model.NglFeedConfig
import flipboard.model.PostItem
import flipboard.model.SectionCoverItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.model.VideoItem
import flipboard.model.toValidImage
import flipboard.app.R
import flipboard.service.AdManager
import flipboard.service.AdTracker
import flipboard.service.Section
import flipboard.toolbox.ObservableHelper
import flipboard.util.CrashReporter
import flipboard.util.Logger
import flipboard.service.authorDisplayName
import flipboard.service.authorUserId
import flipboard.service.info
import flipboard.service.isCuratedPackage
import flipboard.service.isProfile

/**
 * isPreview suppresses the profile and topic headers, cover rows and the actions row. A non-null
 * feedConfig overrides header fields and switches on group sizing and first-ten numbering.
 */
class PackageFeedAdapter(private val context: Context,
                         private val layoutManager: LinearLayoutManager,
                         private val adManager: AdManager,
                         private val section: Section,
                         private val actionHandler: SectionPage.ItemActionListener,
                         private val adEventHandler: SectionPage.AdActionListener,
                         private val feedConfig: NglFeedConfig?,
                         private val isPreview: Boolean) : RecyclerView.Adapter<FeedCardViewHolder>() {

    /**
     * Inner instance, so it reads this adapter's items by adapter position; attach it to the same
     * RecyclerView that uses this adapter.
     */
    val dividerDecoration = PackageDividerDecoration()

    /**
     * Positions in this list are the adapter positions. Each add or remove is paired with a notify
     * call so the RecyclerView stays in step with it.
     */
    private val items: MutableList<PackageItemBase> = mutableListOf()
    /**
     * Index of the first row built from a plain item that is not a cover, or -1 until one is
     * added; it is the base for first-ten numbering.
     */
    private var contentStartIndex: Int = -1

    /**
     * Returns a copy, so callers cannot change the rows without a notify call.
     */
    val itemsSnapshot: List<PackageItemBase>
        get() = items.toList()

    // Messages are only built when the logger is enabled.
    private inline fun logDebug(message: () -> String) {
        if (logger.isEnabled) {
            // The main logger uses the bare registry tag; any other logger appends its own name to
            // it.
            Log.d(if (logger === Logger.main) Logger.LoggerRegistry.tag else "${Logger.LoggerRegistry.tag}: ${logger.name}", message())
        }
    }

    fun getVisibleItems(offset: Int = 0): List<PackageItemBase> {
        if (itemCount == 0) return listOf()
        // The visible range is widened by offset on both sides and clamped to valid positions.
        // Example: first visible 2, last 5, offset 3 and itemCount 7 give start -1 clamped to 0
        // and end 8 clamped to 6, so rows 0 to 6 are returned. A -1 position from the layout
        // manager is clamped to 0 the same way.
        val start = (layoutManager.findFirstVisibleItemPosition() - offset).coerceIn(0, itemCount - 1)
        val end = (layoutManager.findLastVisibleItemPosition() + offset).coerceIn(0, itemCount - 1)

        // subList returns a view backed by items, not a copy, so copy it before the adapter adds
        // or removes rows.
        return items.subList(start, end + 1)
    }

    fun clear() {
        items.clear()
        // Resetting this makes the next addItem treat the feed as empty again, so headers are
        // rebuilt and numbering restarts.
        contentStartIndex = -1
        notifyDataSetChanged()
    }


    fun addItem(item: ValidItem<FeedItem>, section: Section) {
        var added = 0
        // Taken before anything is appended. Every row this call adds goes to the end of the list,
        // so the single range notification below covers all of them. The header logic runs only
        // when the list is empty.
        val startIndex = items.size

        if (startIndex == 0) {
            // The sponsor header is appended before any cover or section header. startIndex stays
            // 0, so the branches below still see the feed as new.
            added += addSponsorHeader(section)
        }

        // Each non-null config field replaces the matching cover value, and null fields keep the
        // values from the feed or the section. The profile and topic headers are not added on this
        // path.
        if (feedConfig != null && startIndex == 0) {
            // We're overriding the section cover of the feed with something from the feed
            // config.
            val headerImage = feedConfig.headerImageURL?.let {
                ValidImage.create(headerImageURL = it)
            }
            val headerAuthorSectionLink = feedConfig.headerAuthorRemoteId?.let {
                ValidSectionLink(remoteid = it)
            }
            val headerAvatarImage = feedConfig.headerAuthorAvatarURL?.let {
                ValidImage.create(sourceURL = it)
            }
            // A real cover item is copied with the overrides applied. Any other first item gets a
            // synthetic cover placed before it, and the item itself still follows.
            if (item is SectionCoverItem) {
                val coverItem: SectionCoverItem<FeedItem> = item
                added += addItemsOf(items, coverItem.copy(
                        image = headerImage ?: coverItem.image,
                        description = feedConfig.headerDescription ?: coverItem.description,
                        author = coverItem.author.copy(
                                authorDisplayName = feedConfig.headerAuthorName ?: coverItem.authorDisplayName,
                                authorSectionLink = headerAuthorSectionLink ?: coverItem.authorSectionLink,
                                authorImage = headerAvatarImage ?: coverItem.authorImage
                        )
                ))
            } else {
                // Used both for the synthetic FeedItem and for the cover's author.
                val authorDisplayName = feedConfig.headerAuthorName ?: section.authorDisplayName
                // We need to create a SectionCoverItem and add it as the first item in the section.
                val coverFlipboardItem = FeedItem().apply {
                    this.type = "synthetic-section-cover"
                    this.authorDisplayName = authorDisplayName
                }
                val coverItemCore = ItemCore("synthetic-section-cover", coverFlipboardItem, null, null, "default", null, null, null)
                // Title comes from the section, and contentDescription is its remoteId or an empty
                // string when that is null.
                val coverItem = SectionCoverItem<FeedItem>(coverItemCore,
                        title = section.title,
                        contentDescription = section.remoteId.orEmpty(),
                        description = feedConfig.headerDescription ?: section.meta.description,
                        image = headerImage,
                        author = AuthorCore(
                                authorDisplayName = authorDisplayName,
                                authorSectionLink = headerAuthorSectionLink ?: section.authorUserId?.let {
                                    // Without a configured author link, one is built from the
                                    // section author's user id after a percent-encoded slash; it
                                    // stays null when there is no user id.
                                    ValidSectionLink(remoteid = "flipboard/user%2F${it}")
                                },
                                authorImage = headerAvatarImage ?: section.info.authorImage?.toValidImage(),
                                authorUsername = section.info.authorUsername
                        )
                )
                // Insert this synthetic item instead of the SectionCoverItem in the top position.
                added += addItemsOf(items, coverItem)
                // Add any items.
                added += addItemsOf(items, item)

            }
        } else {
            // If the section info has not been displayed as a header, show section header.
            if (startIndex == 0 && !isPreview) {
                added += addSectionHeader(section)
            }
            // Reached for every call after the first, and also for the first call when there is no
            // feedConfig.
            added += addItemsOf(items, item)
        }

        // added can be 0 when createItemModel rejects every item, and then nothing is notified.
        if (added > 0) {
            notifyItemRangeInserted(startIndex, added)
        }
    }

    private fun addSponsorHeader(section: Section): Int {
        // Returns a row count, so addItem can add it to its total. Nothing is added when there is
        // no sponsored author or the name is null or blank.
        val sponsoredAuthor = section.info.sponsoredAuthor ?: return 0
        val authorName = sponsoredAuthor.authorDisplayName
        if (authorName.isNullOrBlank()) return 0
        logDebug { "[${section.remoteId}] + ${items.size} (SponsorHeader)" }
        val image = sponsoredAuthor.authorImage?.toValidImage()
        items.add(SponsorHeaderItem(authorName, image))
        return 1
    }

    private fun addSectionHeader(section: Section): Int {
        // Profile is checked before topic, so at most one header is added; other sections get
        // none.
        when {
            section.isProfile -> {
                logDebug { "[${section.remoteId}] + ${items.size} (ProfileFeedHeader)" }
                items.add(FeedHeaderProfileItem(section))
                return 1
            }
            section.isTopic -> {
                logDebug { "[${section.remoteId}] + ${items.size} (TopicFeedHeader)" }
                items.add(FeedHeaderTopicItem(section))
                return 1
            }
        }
        return 0
    }

    fun addPackageActions() {
        val startIndex = items.size
        // In preview this does nothing. Otherwise it appends one row at the current end each time
        // it is called.
        if (!isPreview) {
            items.add(FeedActionsItem())
            notifyItemInserted(startIndex)
            logDebug { "[${section.remoteId}] + $startIndex (PackageActions)" }
        }
    }

    /**
     * Appends the rows for one item to list and returns how many were appended. A group gives an
     * optional header when its title is not blank, then one row per member that maps, then an
     * actions row when it has a sectionLink.
     */
    private fun addItemsOf(list: MutableList<PackageItemBase>, item: ValidItem<FeedItem>): Int {
        var added = 0
        if (item is FranchiseItem) {
            if (!item.title.isNullOrBlank()) {
                logDebug { "[${section.remoteId}] + ${list.size} (GroupHeader: ${item.title})" }
                list.add(GroupHeaderPackage(item))
                added += 1
            }
            // When the group is numbered, i is passed as the number and only advances on rows
            // actually added, so skipped members leave no gaps.
            val numbered = item.numbered
            var i = 1
            item.items.forEachIndexed { index, it ->
                val firstItemLarge = feedConfig?.firstItemOfGroupLarge ?: false
                // With firstItemOfGroupLarge set, member 0 is Large and the rest Small, whatever
                // their own sizes. index counts all members, so if member 0 yields no row, no
                // member is Large. Otherwise the size falls back from the member's size to the
                // group's size to defaultSize.
                val size = (if (firstItemLarge) (if (index == 0) ValidItem.Size.Large else ValidItem.Size.Small) else null) ?:
                        it.displaySize ?: item.displaySize ?: defaultSize

                val itemModel = createItemModel(size, it, item, if (numbered) i else null)

                itemModel?.let {
                    logDebug { "[${section.remoteId}] + ${list.size} (${it.javaClass.simpleName})" }
                    list.add(it)
                    added += 1
                    // Numbering starts at one and only counts added items
                    i += 1
                }
            }

            item.sectionLink?.let {
                logDebug { "[${section.remoteId}] + ${list.size} (GroupActions)" }
                list.add(GroupActionsPackage(it))
                added += 1
            }
        } else {
            // Set the content start index to keep track of numbering
            if (contentStartIndex == -1 && item !is SectionCoverItem) {
                // Group rows never set this, so a group at the top of the feed is not a numbering
                // base.
                contentStartIndex = list.size
            }
            // For flipboard content (not groups) follow the isFirstTenItemsFeatured logic.
            val isFirstTenItemsFeatured = feedConfig?.numberFirst10Items == true
            // Determine if this item is part of the first ten.
            val isFirstTenItem = contentStartIndex != -1 && (list.size < contentStartIndex + 10)
            // Create the number for the item if applicable.
            val number = if (isFirstTenItemsFeatured && isFirstTenItem) list.size + 1 - contentStartIndex else null
            // Get the size of the item.
            val size = if (isFirstTenItemsFeatured) {
                // Example: with a sponsor header and a cover first, contentStartIndex is 2. The
                // item appended at list.size 2 gets number 1 and Large, the one at size 11 gets
                // 10, and from size 12 on items are Small and unnumbered. Group rows added after
                // the start also use up slots in this window.
                if (isFirstTenItem) ValidItem.Size.Large else ValidItem.Size.Small
            } else {
                // Without first-ten featuring, plain items are always Large and unnumbered.
                defaultSize
            }

            val itemModel = createItemModel(size, item, number = number)

            itemModel?.let {
                logDebug { "[${section.remoteId}] + ${list.size} (${it.javaClass.simpleName})" }
                list.add(it)
                added += 1
            }
        }
        return added
    }

    /**
     * Picks the row type from the item's concrete type and returns null when no row should exist,
     * so callers count only non-null results.
     */
    private fun createItemModel(size: ValidItem.Size, item: ValidItem<FeedItem>, group: FranchiseItem<FeedItem>? = null, number: Int? = null): PackageItemBase? {
        if (isPreview && item is SectionCoverItem) {
            return null
        }
        // For an activity item, the row is built from the item it refers to rather than from the
        // wrapper.
        val refersTo = if (item is ActivityItem) item.refersTo else item
        val isInGroup = group !== null
        return when (refersTo) {
            is SectionCoverItem -> {
                // A curated package or any feed config gets the package header, which hides
                // brackets only when the config asks for it; every other section gets the magazine
                // header.
                if (section.isCuratedPackage || feedConfig != null) {
                    PackageHeaderItem(refersTo, section.isCuratedPackage, feedConfig?.hideHeaderBrackets ?: false)
                } else {
                    MagazineHeaderItem(refersTo, section)
                }
            }
            is SectionLinkItem -> {
                SectionItem(refersTo, size, isInGroup)
            }
            is StatusItem -> {
                // The item's own style wins over the group's. An intro row takes no number, while
                // any other status row does.
                val style = refersTo.style ?: group?.style
                if (style == "intro") {
                    PackageIntroItem(refersTo)
                } else {
                    StatusItem2(refersTo, number, isInGroup)
                }
            }
            is ImageItem -> {
                // Image rows take neither a size nor a number.
                PackageImageItem(refersTo, isInGroup)
            }
            is AudioItem -> {
                AudioPackage(refersTo, size, number, isInGroup)
            }
            is VideoItem -> {
                VideoPackage(refersTo, size, number, isInGroup)
            }
            is PostItem -> {
                PostItemViewModel(refersTo, size, number, isInGroup)
            }
            else -> {
                // The problem is reported instead of thrown, so the feed keeps building and this
                // item gets no row.
                CrashReporter.reportException(IllegalArgumentException("Couldn't create package item for item of type ${refersTo.javaClass}"))
                null
            }
        }
    }

    /**
     * Scans rows from the last placed ad index, counting content rows. Once the count reaches
     * minItemsBeforeShown, the slot right after that row is used if the user has not yet seen past
     * it; otherwise each later content row is tried. The method places at most one ad per call.
     */
    fun placeAd(adHolder: AdTracker.AdHolder, numberOfItems: Int, lastShownItemIndex: Int) {
        val lastPlacedAdIndex = adManager.lastPlacedAdIndex
        val minItemsBeforeShown = adHolder.ad.min_items_before_shown
        val trueItemCount = items.size

        logDebug {
            "[${section.remoteId}] trying to place ad " +
                    "(lastPlacedAdIndex = $lastPlacedAdIndex, " +
                    "lastShownItemIndex = $lastShownItemIndex, " +
                    "minItemsBeforeShown = $minItemsBeforeShown, " +
                    "size = $trueItemCount" +
                    ")"
        }

        // Cheap early exit based on total rows. Example: lastPlacedAdIndex 10, minimum 5 and 14
        // rows give 15 > 14, so nothing is tried. Passing this check still does not ensure enough
        // content rows.
        if (lastPlacedAdIndex + minItemsBeforeShown > trueItemCount) {
            logDebug { "[${section.remoteId}] not enough items in feed to place ad" }
            return
        }

        // Clamps a negative lastPlacedAdIndex so the scan starts at row 0.
        val startIndex = maxOf(lastPlacedAdIndex, 0)
        var itemCount = 0

        for (index in startIndex until trueItemCount) {
            if (items[index] is FeedItemRow<*>) {
                itemCount++
                if (itemCount < minItemsBeforeShown) {
                    logDebug { "[${section.remoteId}] found content item at $index, current count: $itemCount" }
                    continue
                }

                val placementIndex = index + 1

                // Example: scan start 0, minimum 3, a header at 0 and content at 1 to 5,
                // lastShownItemIndex 5. Count 3 at index 3 gives slot 4, and count 4 at index 4
                // gives slot 5; both are already seen. Index 5 gives slot 6, which is used.
                if (placementIndex > lastShownItemIndex) {
                    // The ad inherits the expandable flag of the row it follows.
                    val personalized = items[index].let { if (it is FlaggedPackage) it.isExpandable else false }
                    val ad = adHolder.ad
                    val item = ad.item
                    val view = adHolder.floater
                    logDebug { "[${section.remoteId}] found content item at $index, current count: $itemCount (now eligible to place ad at $placementIndex)" }

                    // Checked in order and the first match wins. Persistent video needs a floater
                    // view, and MRAID needs a view on the holder.
                    val row: AdHolderRow<AdTracker.AdHolder>? = when {
                        item !== null && ad.isValid && !ad.isNoAd -> {
                            when {
                                // Persistent video
                                view !== null && (item.isVast && AdManager.isPersistentVideoEnabled() || ad.isDfpVideoAd && AdManager.isDfpPersistentVideoEnabled()) -> {
                                    FloatingAdItem(adHolder, view.view, personalized)
                                }
                                // Mraid banner
                                ad.is300x250Mraid && adHolder.view !== null -> {
                                    AdMraidItem(adHolder, personalized)
                                }
                                // DFP unifiednative
                                item.isNativeAd && item.dfpUnifiedNativeAd !== null -> {
                                    AdDfpPackage(adHolder, personalized)
                                }
                                // Custom native
                                item.isNativeAd && ad.sub_type != "magazine" -> {
                                    AdNativePackage(adHolder, personalized)
                                }
                                // Vast
                                item.isVast -> {
                                    AdVastItem(adHolder, personalized)
                                }
                                // Unsupported type
                                else -> {
                                    logDebug { "[${section.remoteId}] unsupported ad (ad type: ${ad.ad_type} / ${ad.sub_type} | item type: ${item.type} | content item type: ${item.refersTo?.type})" }
                                    // Mark the ad as "no-ad".
                                    ad.ad_type = "no-ad"
                                    null
                                }
                            }
                        }
                        else -> {
                            logDebug { "[${section.remoteId}] ad is 'no-ad' or invalid" }
                            null
                        }
                    }

                    // The pending ad is consumed once a spot is found, even when no row is built.
                    // When no spot qualifies, the method returns and the ad stays pending.
                    adManager.consumePendingAd()

                    if (row !== null) {
                        // Inserting shifts every later row down by one, and the single
                        // notification below reports exactly that.
                        items.add(placementIndex, row)

                        logDebug { "[${section.remoteId}] + $placementIndex (${row.javaClass.simpleName} - ad type: ${ad.ad_type} / ${ad.sub_type} | item type: ${item?.type} | content item type: ${item?.refersTo?.type})" }

                        // Let the recycler view know.
                        notifyItemInserted(placementIndex)
                    } else {
                        logDebug { "[${section.remoteId}] \"placing\" no-ad at $placementIndex" }
                    }

                    // Rows at the returned indices are removed. Ad rows among them have their
                    // holders recycled first, and other rows are removed without recycling. Each
                    // index must be inside items here, because it is read before removeItems
                    // filters anything.
                    val swapRebaseOut = adManager.getWebViewAdIndices(numberOfItems)
                    if (swapRebaseOut.isNotEmpty()) {
                        val removeRows = swapRebaseOut.map { items[it] }
                        removeRows.forEach { item ->
                            if (item is AdHolderRow<*>) {
                                item.adHolder.recycle()
                            }
                        }
                        removeItems(swapRebaseOut)
                    }

                    return
                } else {
                    logDebug { "[${section.remoteId}] cannot place ad at $placementIndex because user has seen up to $lastShownItemIndex" }
                }
            }
        }
    }

    fun removeItems(indices: Set<Int>) {
        // Descending order keeps the indices still to be removed valid: for {2, 5}, row 5 goes
        // first, then row 2. Indices past the end are skipped silently.
        indices.sortedDescending().forEach {
            if (it < items.size) {
                val removed = items.removeAt(it)
                logDebug { "[${section.remoteId}] - $it (removing ${removed.javaClass.simpleName})" }
                notifyItemRemoved(it)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeedCardViewHolder {
        // viewType is the ordinal returned by getItemViewType; a value outside the enum throws on
        // this lookup. Each new ViewType needs a branch here.
        val type = ViewType.values()[viewType]
        return when (type) {
            ViewType.FEED_HEADER_MAGAZINE -> MagazineHeaderViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_PACKAGE -> PackageHeaderViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_PROFILE -> ProfileHeaderViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_TOPIC -> FeedHeaderTopicViewHolder(parent)
            ViewType.FEED_ACTIONS -> PackageActionsViewHolder(parent, actionHandler)
            ViewType.GROUP_HEADER -> GroupHeaderViewHolder(parent)
            ViewType.GROUP_ACTIONS -> GroupActionsViewHolder(parent, actionHandler)
            ViewType.SPONSOR_HEADER -> SponsorHeaderViewHolder(parent)
            ViewType.ITEM_INTRO -> PackageIntroViewHolder(parent, actionHandler)
            ViewType.ITEM_SECTION_SMALL, ViewType.ITEM_SECTION_MEDIUM, ViewType.ITEM_SECTION_LARGE -> {
                // The three sizes share one factory that chooses its layout from the type.
                SectionItemViewHolder.create(type, parent, actionHandler)
            }
            ViewType.ITEM_POST_SMALL, ViewType.ITEM_POST_MEDIUM, ViewType.ITEM_POST_LARGE -> {
                PostItemViewHolder.create(type, parent, actionHandler)
            }
            ViewType.ITEM_STATUS -> StatusItemViewHolder.create(parent, actionHandler)
            ViewType.ITEM_IMAGE -> PackageImageViewHolder(parent, actionHandler)
            ViewType.AD_MRAID -> AdContainerHolder.create(parent, adManager)
            ViewType.AD_VAST -> PersistentVideoAdViewHolder.create(parent, adManager, section)
            ViewType.AD_CONSTRUCTED_NATIVE -> AdViewHolder.create(parent, adEventHandler, false)
            ViewType.AD_CONSTRUCTED_NATIVE_DFP -> AdViewHolder.create(parent, adEventHandler, true)
            ViewType.AD_SHADOW -> FloatingAdViewHolder(parent)
            else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
        }
    }

    override fun onBindViewHolder(holder: FeedCardViewHolder, position: Int) {
        holder.bind(items[position])
        // Request more items when nearing the end of the list
        if (position + 5 >= items.size - 1) {
            actionHandler.refreshSection()
        }
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        // Each row reports its own ViewType, whose ordinal is the type passed to
        // onCreateViewHolder.
        return item.getType().ordinal
    }

    override fun getItemCount(): Int {
        return items.size
    }

    companion object {
        /**
         * Used when neither a config rule nor an item or group size applies.
         */
        private val defaultSize = ValidItem.Size.Large
        private val logger = Logger.LoggerRegistry.getLogger("curated package")

        enum class ViewType {
            FEED_HEADER_MAGAZINE,
            FEED_HEADER_PACKAGE,
            FEED_HEADER_PROFILE,
            FEED_HEADER_TOPIC,
            FEED_ACTIONS,
            GROUP_HEADER,
            GROUP_ACTIONS,
            ITEM_INTRO,
            ITEM_SECTION_SMALL,
            ITEM_SECTION_MEDIUM,
            ITEM_SECTION_LARGE,
            ITEM_POST_SMALL,
            ITEM_POST_MEDIUM,
            ITEM_POST_LARGE,
            ITEM_STATUS,
            ITEM_IMAGE,
            AD_MRAID,
            AD_VAST,
            AD_CONSTRUCTED_NATIVE,
            AD_CONSTRUCTED_NATIVE_DFP,
            AD_SHADOW,
            SPONSOR_HEADER
        }
    }

    inner class PackageDividerDecoration : RecyclerView.ItemDecoration() {

        /**
         * Both dimensions are read once, when the decoration is created.
         */
        private val dividerHeight: Int = context.resources.getDimensionPixelSize(R.dimen.package_divider_height)
        private val sideMargin: Float = context.resources.getDimensionPixelSize(R.dimen.package_divider_side_margin).toFloat()

        private val dividerPaint: Paint = Paint().apply {
            color = ObservableHelper.getColor(context, R.color.dividerDefault)
        }

        /**
         * Reserves dividerHeight above a row exactly when onDraw will paint a line there, since
         * both use shouldDrawDivider.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val itemIndex = parent.getChildAdapterPosition(view)
            // Views being removed report NO_POSITION and get no offset.
            if (itemIndex == -1) return // NO_POSITION

            if (shouldDrawDivider(items[itemIndex], itemIndex)) {
                outRect.set(0, dividerHeight, 0, 0)
            } else {
                outRect.set(0, 0, 0, 0)
            }
        }

        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            // Child order is not adapter order, so each child's adapter position is looked up to
            // find its row.
            val children = (0 until (parent as ViewGroup).childCount).map {
                // Get the item view and it's position.
                val child = parent.getChildAt(it)
                Pair(parent.getChildAdapterPosition(child), child)
            }

            children.forEach { (itemIndex, view) ->
                if (itemIndex == -1) return@forEach // NO_POSITION
                val item = items[itemIndex]
                if (shouldDrawDivider(item, itemIndex)) {
                    // Expandable flagged rows get the line inset by sideMargin on both sides,
                    // because the right edge subtracts the same amount.
                    val leftMargin = if (item is FlaggedPackage && item.isExpandable) sideMargin else 0f
                    val right = parent.width - leftMargin
                    // Subtract the top margin.
                    val top = view.top.toFloat() - (view.layoutParams as ViewGroup.MarginLayoutParams).topMargin

                    // The line fills the dividerHeight band reserved in getItemOffsets, directly
                    // above the child's top margin.
                    canvas.drawRect(leftMargin, top - dividerHeight, right, top, dividerPaint)
                }
            }
        }

        private fun shouldDrawDivider(item: PackageItemBase, itemIndex: Int): Boolean {
            // The first row has no previous row and gets no divider. A visible row gets one only
            // when the row before it is content, an ad or a group actions row.
            val previousItem = items.getOrNull(itemIndex - 1)
            return item.isVisible() && when (previousItem) {
                is FeedItemRow<*>,
                is AdHolderRow<*>,
                is GroupActionsPackage -> true
                else -> false
            }
        }
    }
}
