/*
 * Builds and runs a vertically scrolling feed page for one section: a RecyclerView fed by
 * PackageFeedAdapter, topped by an optional action bar and, on tablets, letterboxed in a centered
 * frame. The constructor only assembles views and collaborators, and onCreate then subscribes to
 * section item events, app state, section view timing and hidden-item events and starts a refresh.
 * Downward scrolling advances lastVisiblePosition, which reports skipped empty ad slots and asks
 * AdManager to place more ads at that position. onFlipChanged starts or ends usage tracking and,
 * while flipped, hands visible rows to the tracker and the item cache. onDestroy discards unseen
 * ads and unsubscribes everything onCreate stored.
 */
package flipboard.ads

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.support.v4.view.ViewCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.ads.AdQueryConfig
import flipboard.flip.ViewActivationUtil
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.board.PageContent
import flipboard.gui.follow.FollowersListView
import flipboard.gui.section.Group
import flipboard.gui.section.ItemOpener
import flipboard.gui.section.ItemOverflowMenu
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.SectionContentGuide
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.Ad
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.NglFeedConfig
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidItem
import flipboard.service.AdManager
import flipboard.service.AdTracker
import flipboard.service.FeedItemIdMapper
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.AppStateHelper
import flipboard.toolbox.ObservableHelper
import flipboard.toolbox.resolveColor
import flipboard.toolbox.events.EmptySubscriber
import flipboard.usage.ShareUsageTracker
import flipboard.util.CrashReporter
import flipboard.util.SnackbarHelper
import flipboard.util.Navigation
import flipboard.util.UriUtil
import flipboard.util.ViewUtil
import java.util.TreeMap
import rx.Subscription
import flipboard.service.hasMore
import flipboard.service.isRefreshable
import flipboard.service.isShareable
import flipboard.service.magazineAuthor
import flipboard.service.magazineId
import flipboard.service.magazineUrl
import flipboard.service.markFirstLaunch
import flipboard.service.nglFeedConfig
import flipboard.service.mediaPlayback
import flipboard.service.itemCache
import flipboard.service.putItems
import flipboard.util.openMagazineCount
import flipboard.util.openFavorites
import flipboard.util.openMagazineCover
import flipboard.util.openSection
import flipboard.util.openItemDetail
import flipboard.util.openItemInPage
import flipboard.util.getBackIntent
import flipboard.util.navigateBack
import flipboard.util.create
import flipboard.util.logFlip

/**
 * navFrom is mutable: markBackground overwrites it and exitFlip restores it from originalNavFrom.
 * isCarousel removes the action bar and adds a top margin for the carousel title bar.
 */
class SectionPage(
        private val activity: FlipboardActivity,
        private val section: Section,
        private var navFrom: String,
        isCarousel: Boolean
) : PageContent {

    /**
     * Vertical stack of the optional action bar above pageView; it is rootView itself on phones
     * and the child of a letterbox frame on tablets.
     */
    private val contentLayout: LinearLayout

    /**
     * This page exposes no groups.
     */
    override val groups: List<Group>? = null

    /**
     * Started or resumed in enterFlip, then stopped or logged in exitFlip; timeSpent also grows
     * from SectionViewUsageTracker events for this magazine.
     */
    private val usageTracker = SectionViewUsageTracker(true)

    private val recyclerView: RecyclerView
    private val pageView: ActivePageRecyclerViewWrapper

    private var subscriptions: List<Subscription>

    private val layoutManager: LinearLayoutManager

    private val feedAdapter: PackageFeedAdapter

    /**
     * Furthest last-visible adapter position reached by scrolling down, or -1 before the first
     * layout and after a full Clear. It only grows during scrolling and bounds skipped-ad
     * reporting, ad placement and discardUnseenAds.
     */
    private var lastVisiblePosition = -1
    /**
     * Despite its name, it holds the first visible adapter position, which is handed to
     * feedAdapter.placeAd.
     */
    private var scrollOffset = -1

    /**
     * Callbacks that rows use to open content; the item-opening paths also set navigatedAway.
     */
    private val itemListener: ItemActionListener

    /**
     * Section layout config read once at construction and passed to the adapter.
     */
    private val feedConfig: NglFeedConfig?

    private val adListener: AdActionListener

    /**
     * Its placed-ad view comes from getPlacedAds, so it always reflects the adapter's current
     * rows.
     */
    private val adManager: AdManager

    /**
     * navFrom as given at construction, used for the back button, item dispatch and opening a
     * preselected item, and restored into navFrom on exitFlip.
     */
    private val originalNavFrom: String

    /**
     * Null for carousel pages; otherwise an inflated package bar for shareable sections or an
     * ActionBarView.
     */
    @SuppressLint("InflateParams")
    private val actionBar: View?

    private var isFlipped: Boolean = false
    /**
     * Set when a listener call leaves the page, so the next exitFlip stops the tracker instead of
     * logging a section view.
     */
    private var navigatedAway: Boolean = false
    /**
     * Keeps a preselected item from being opened again on later Finished events.
     */
    private var preselectHandled: Boolean = false

    /**
     * The view the host shows: a letterbox FrameLayout on tablets, contentLayout otherwise.
     */
    val rootView: View

    /**
     * Maps each adapter index that holds an AdHolderRow to its holder, in index order. Rows
     * [content, ad A, content, ad B] give {1: A, 3: B}. AdManager calls it whenever it needs
     * current placements.
     */
    private fun getPlacedAds(): TreeMap<Int, AdTracker.AdHolder> {
        val placedAds = TreeMap<Int, AdTracker.AdHolder>()

        var index = 0
        for (item in feedAdapter.itemsSnapshot) {
            val adHolder = (item as? AdHolderRow<*>)?.adHolder
            if (adHolder != null) {
                placedAds[index] = adHolder
            }
            index++
        }
        return placedAds
    }

    /**
     * Each PackageContentRow, FeedItemRow or PackageIntroRow among the visible rows yields its
     * legacy FeedItem, in row order. Any other row kind is skipped.
     */
    override val items: List<FeedItem>
        get() = feedAdapter.getVisibleItems().mapNotNull {
            when (it) {
                is PackageContentRow -> it.item
                is FeedItemRow<*> -> it.item as ValidItem<*>
                is PackageIntroRow -> it.item as ValidItem<*>
                else -> null
            }
        }.map { it.legacyItem as FeedItem }

    /**
     * This page takes no arguments bundle.
     */
    override val arguments: Bundle?
        get() = null

    /**
     * Build order matters: the adapter needs itemListener, adManager, adListener and feedConfig,
     * the action bar buttons call itemListener, and the recycler is wired only after pageView
     * exists.
     */
    init {
        this.originalNavFrom = navFrom

        subscriptions = listOf()

        itemListener = object : ItemActionListener {
            override fun openItem(item: ValidItem<FeedItem>, firstItemView: View) {
                navigatedAway = true
                // Each opened item bumps the tracker's count by one.
                usageTracker.setCount(usageTracker.getCount() + 1)

                ItemOpener.openItem(item, section, 0, activity, false, firstItemView,
                        "layout")
            }

            override fun openSection(link: ValidSectionLink) {
                navigatedAway = true
                SectionNavigator.create(link).open(activity, "layout")
            }

            // Shares openSection's path, so a link tap also sets navigatedAway and reports
            // "layout".
            override fun onClickLink(link: ValidSectionLink) = openSection(link)

            override fun openTopicSection(link: ValidSectionLink) {
                navigatedAway = true
                SectionNavigator.create(link).open(activity, "topic_tag")
            }

            // Unlike the other opening paths it leaves navigatedAway unset, so a later exitFlip
            // still logs a section view.
            override fun openUrl(url: String) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                activity.startActivity(intent)
            }

            // Tapping the item that is already playing stops playback; any other audio item starts
            // playing for this section.
            override fun playAudio(audioItem: AudioItem<FeedItem>) {
                val mediaPlayback = FlipboardManager.instance.mediaPlayback
                if (mediaPlayback.isPlaying(audioItem)) {
                    mediaPlayback.stop()
                } else {
                    mediaPlayback.play(audioItem, section)
                }
            }

            override fun showItemOverflow(item: FeedItem, overflowButton: View, itemView: View) {
                // The position is the item's index in section.items, which indexOf returns as -1
                // when the item is absent.
                ItemOverflowMenu.showOverflowMenu(activity, overflowButton, item, section,
                        itemView, rootView, section.items.indexOf(item), true)
            }

            override fun onMetricTap(metricType: String) {
                // Only three metric strings act, and others are ignored. The follower sheet
                // expects section.magazineAuthor to be set, since the !! throws when it is null.
                when (metricType) {
                    "follower" -> {
                        val bottomSheetDialog = BottomSheetDialog(activity)
                        val followListView = FollowersListView(activity,
                                section.magazineAuthor!!,
                                section.magazineUrl
                        )
                        bottomSheetDialog.setContentView(followListView.rootView)
                        bottomSheetDialog.show()
                    }
                    "magazineCount" -> Navigation.openMagazineCount(activity, section, "profile")
                    "favorite" -> Navigation.openFavorites(activity, section.magazineAuthor, "profile")
                }
            }

            override fun openMagazineCover() {
                Navigation.openMagazineCover(activity, section.magazineId, "magazine_cover")
            }

            override fun refreshSection() {
                FeedRefresher.refreshSection(section)
            }

            override fun openItemDetail() {
                navigatedAway = true
                UriUtil.openItemDetail(activity, section, "layout")
            }

            override fun openItemInPage() {
                UriUtil.openItemInPage(activity, section, "layout", R.attr.backgroundDefault)
            }
        }

        // The function reference is only bound here; getPlacedAds reads feedAdapter when AdManager
        // calls it, not during construction.
        adManager = AdManager(false,
                adQueryConfig = AdQueryConfig(wantWtd = false, wantCats = false),
                getPlacedAds = this::getPlacedAds)

        feedConfig = section.nglFeedConfig

        // Ad clicks and views from rows go through this handler, which shares the same adManager.
        adListener = AdActionHandler(activity, adManager)

        layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        feedAdapter = PackageFeedAdapter(activity, layoutManager, adManager,
                section, itemListener, adListener, feedConfig, isCarousel)

        pageView = ActivePageRecyclerViewWrapper(activity)

        // Carousel pages get no bar. Shareable sections get the inflated package bar, whose share
        // button opens the item detail and whose flip button opens the item in a page. Other
        // sections get an ActionBarView.
        actionBar = if (isCarousel) null else {
            if (section.isShareable) {

                val actionBar = LayoutInflater.from(activity).inflate(
                        R.layout.package_action_bar, null)
                actionBar.findViewById<View>(R.id.package_action_bar_share_button)
                        .setOnClickListener {
                            itemListener.openItemDetail()
                        }
                actionBar.findViewById<View>(R.id.package_action_bar_flip_button)
                        .setOnClickListener {
                            itemListener.openItemInPage()
                        }

                actionBar
            } else {

                // Tapping the title shows the content guide, and the compose button logs a
                // flip_compose share event before opening the profile section.
                val actionBarView = ActionBarView(activity)
                actionBarView.getSectionTitleView().setOnClickListener {
                    SectionContentGuide(activity, section).show()
                }
                actionBarView.getFlipComposeButton().setOnClickListener {

                    ShareUsageTracker.create(section.remoteId, "flip_compose").submit()
                    Navigation.openSection(activity, section.meta.profileSectionLink, section.magazineId)
                }
                actionBarView.setSection(section)

                actionBarView
            }
        }

        contentLayout = LinearLayout(activity).apply {
            setBackgroundColor(resolveColor(activity, R.attr.backgroundDefault))
            orientation = LinearLayout.VERTICAL

            actionBar?.let {
                // Both bar kinds are expected to contain this back button. A page reached from a
                // push notification navigates back through a back intent instead of finishing the
                // activity.
                it.findViewById<View>(R.id.package_action_bar_back_button).setOnClickListener {
                    if (originalNavFrom == "push_notification") {
                        val intent = activity.getBackIntent("single_item_back")
                        activity.navigateBack(intent)
                    } else {
                        activity.finish()
                    }
                }
                // The bar keeps a fixed height from package_action_bar_height, and the list fills
                // the rest.
                addView(it, ViewGroup.LayoutParams.MATCH_PARENT,
                        activity.resources.getDimensionPixelSize(R.dimen.package_action_bar_height))
            }

            val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT).apply {
                // The margin applies only on carousel pages, leaving room for the carousel title
                // bar.
                topMargin = if (isCarousel) {
                    resources.getDimensionPixelSize(R.dimen.home_carousel_title_bar_height)
                } else {
                    0
                }
            }

            addView(pageView, layoutParams)
        }

        // On tablets the content is capped at package_max_width, centered, over a letterbox
        // background.
        rootView = if (FlipboardManager.instance.isTablet) {
            FrameLayout(activity).apply {
                setBackgroundColor(resolveColor(activity, R.attr.packageLetterboxBackground))
                addView(contentLayout, FrameLayout.LayoutParams(activity.resources.getDimensionPixelSize(R.dimen.package_max_width),
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            }
        } else {
            contentLayout
        }

        recyclerView = pageView.recyclerView
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = feedAdapter
        recyclerView.addItemDecoration(feedAdapter.dividerDecoration)

        // First positions are read now if the list is already laid out, or else on the first
        // layout change. The listener removes itself so it runs once, and the -1 check keeps a
        // position set by scrolling from being overwritten.
        if (ViewCompat.isLaidOut(recyclerView) && !recyclerView.isLayoutRequested) {
            if (lastVisiblePosition == -1) lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
            scrollOffset = layoutManager.findFirstVisibleItemPosition()
        } else {
            recyclerView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(view: View, i: Int, i1: Int, i2: Int, i3: Int, i4: Int, i5: Int, i6: Int, i7: Int) {
                    view.removeOnLayoutChangeListener(this)
                    if (lastVisiblePosition == -1) lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
                    scrollOffset = layoutManager.findFirstVisibleItemPosition()
                }
            })
        }
    }


    /**
     * Must run after construction. Each subscription is bound to a view through ViewUtil.bindTo
     * and is kept in subscriptions for onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        pageView.init()

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, state: Int) {
                // Visible rows are dispatched and cached only when scrolling settles while the
                // page is flipped.
                if (state == RecyclerView.SCROLL_STATE_IDLE && isFlipped) {
                    dispatchItems(feedAdapter.getVisibleItems())
                    cacheItems(feedAdapter.getVisibleItems(5))
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls move ad state, and the check only passes once the last
                // visible row goes past lastVisiblePosition. For example, going from 4 to 9 checks
                // the ads placed between those positions, stores 9 and then requests slots.
                if (dy > 0) {
                    val lastVisible = layoutManager.findLastVisibleItemPosition()
                    if (lastVisible > lastVisiblePosition) {
                        val placedAds = adManager.getPlacedAdsBetween(lastVisiblePosition, false,
                                lastVisible, true)
                        for (adHolder in placedAds.values) {
                            // Empty ad slots that scrolled into view are reported as skipped
                            if (adHolder.ad.ad_type == "no-ad") {

                                adManager.logImpression(adHolder.ad,
                                        adHolder.ad.impression_tracking_urls, AdTracker.TrackingEvent.SKIPPED)
                            }
                        }

                        // This is updated before refreshAdSlots because that method passes
                        // lastVisiblePosition to loadAndPlaceAd and to placeAd.
                        lastVisiblePosition = lastVisible
                        refreshAdSlots()
                    }
                    // Refreshed on every downward scroll, even when the last visible row is
                    // unchanged.
                    scrollOffset = layoutManager.findFirstVisibleItemPosition()
                }
            }
        })

        // On each foreground or background switch, an active tracker logs the section view. Ads
        // placed beyond lastVisiblePosition are then discarded and their rows removed by the
        // returned indices.
        val appStateEvents = AppStateHelper.events.filter { it is AppStateHelper.Event.Foreground || it is AppStateHelper.Event.Background }.doOnNext {
            if (usageTracker.isActive) {
                usageTracker.logSectionView(section, navFrom)
            }


            val removedIndices = adManager.discardUnseenAds(lastVisiblePosition)
            feedAdapter.removeItems(removedIndices)
        }
        val appStateSubscription = ViewUtil.bindTo(appStateEvents, recyclerView).subscribe()

        // Only events whose sectionId equals this section's magazineId add time.
        val sectionViewEvents = SectionViewUsageTracker.events().filter { it.sectionId == section.magazineId }.doOnNext { usageTracker.timeSpent += it.timeSpent }
        val sectionViewSubscription = ViewUtil.bindTo(sectionViewEvents, recyclerView).subscribe()

        // A story the user hides (a report) leaves the list.
        val hiddenEvents = ObservableHelper.observe(FlipboardManager.instance.user.hiddenItemEvents.events).doOnNext { event ->
            val url = (event as? flipboard.service.UserSessionManager.ItemHiddenEvent)?.item?.sourceURL ?: return@doOnNext
            // Every FeedItemRow whose item has the hidden item's sourceURL is removed, so
            // duplicates go too. Events without a hidden item are ignored.
            feedAdapter.removeItems(feedAdapter.itemsSnapshot.withIndex().filter { (it.value as? FeedItemRow<*>)?.item?.legacyItem?.sourceURL == url }.map { it.index }.toSet())
        }
        val hiddenSubscription = ViewUtil.bindTo(hiddenEvents, recyclerView).subscribe()

        val swipeRefreshLayout = pageView.swipeRefreshLayout
        swipeRefreshLayout.setColorSchemeResources(R.color.brand_red)
        swipeRefreshLayout.setOnRefreshListener { FeedRefresher.refreshSectionWithOptions(section, false) }

        // Stays false until the first Clear event. Before that, Item events only show the spinner,
        // and Finished adds all of section.items at once. After it, items are appended one by one
        // as they arrive.
        var loaded = false
        val sectionEvents = ObservableHelper.observe(section.itemEventBus.events).doOnNext {
            when (it) {
                is Section.ItemEvent.Clear -> {
                    loaded = true
                    // A load-more Clear only sets loaded, and the rows stay. A full Clear empties
                    // the adapter, resets lastVisiblePosition, clears the floater and stops ad
                    // loading.
                    if (!it.isLoadMore) {
                        // the placed ads are read from the rows, so they are discarded first
                        adManager.discardUnseenAds(lastVisiblePosition)
                        feedAdapter.clear()
                        lastVisiblePosition = -1

                        pageView.floatingViewCoordinator.clearFloater()
                        adManager.stop()
                    }
                }

                is Section.ItemEvent.Metadata -> {
                    // Only an ActionBarView is refreshed with the new metadata; the inflated share
                    // bar is not one and is skipped.
                    section.markFirstLaunch()
                    (actionBar as? ActionBarView)?.setSection(section)
                }

                is Section.ItemEvent.Item -> {
                    if (loaded) {
                        // Items that do not convert to a ValidItem are dropped.
                        it.get().toValidItem()?.let {
                            feedAdapter.addItem(it, section)
                        }
                    } else {
                        swipeRefreshLayout.isRefreshing = true
                    }
                }

                is Section.ItemEvent.Finished -> {
                    swipeRefreshLayout.isRefreshing = false
                    // No Clear arrived before Finished, so the items already held by section are
                    // shown in one pass.
                    if (!loaded) {
                        for (legacyItem in section.items) {
                            legacyItem.toValidItem()?.let {
                                feedAdapter.addItem(it, section)
                            }
                        }
                    }

                    val latest = section.items.lastOrNull()
                    val latestValid = latest?.toValidItem()
                    // If the last item is preselected, it is opened once at once with no
                    // transition. When it is the only item and the section is refreshable, this
                    // activity then finishes.
                    if (latestValid != null && latestValid.legacyItem.preselected && !preselectHandled) {
                        preselectHandled = true
                        ItemOpener.openItem(latestValid, section, 0, activity, true, null, originalNavFrom)
                        activity.overridePendingTransition(0, 0)
                        if (section.items.size == 1 && section.isRefreshable) {
                            activity.finish()
                        }
                    }

                    // A package actions row is appended only while the section reports more
                    // content.
                    if (section.hasMore()) {
                        feedAdapter.addPackageActions()
                    }

                    // Rows are dispatched to the tracker only while flipped, but the cache is
                    // filled on every Finished.
                    if (isFlipped) {
                        dispatchItems(feedAdapter.getVisibleItems())
                    }
                    cacheItems(feedAdapter.getVisibleItems(5))
                }

                is Section.ItemEvent.Error -> {
                    swipeRefreshLayout.isRefreshing = false
                }
            }
        }.doOnError {
            // A stream error stops the spinner, shows a generic snackbar and is reported. The rest
            // of doOnNext then gets no more events.
            swipeRefreshLayout.isRefreshing = false
            SnackbarHelper.show(rootView, activity,
                    R.string.something_wrong_error_message, null)
            CrashReporter.reportException(it, "Error occurred during NGL feed processing")
        }

        // This stream is bound to rootView, while the others are bound to recyclerView.
        val sectionSubscription = ViewUtil.bindTo(sectionEvents, rootView)
                .subscribe(EmptySubscriber<Section.ItemEvent>())

        // The spinner shows exactly when refreshSectionWithOptions returns true.
        swipeRefreshLayout.isRefreshing = FeedRefresher.refreshSectionWithOptions(section, false)


        // These four subscriptions are what onDestroy releases; the scroll and refresh listeners
        // are not in this list.
        subscriptions = listOf(appStateSubscription, sectionViewSubscription, sectionSubscription, hiddenSubscription)
    }

    /**
     * A tracker still active from an earlier flip resumes instead of restarting. The rows on
     * screen are then dispatched and cached right away, without waiting for a scroll.
     */
    private fun enterFlip() {
        ShareUsageTracker.logFlip(true)
        if (usageTracker.isActive) {
            usageTracker.resume()
        } else {
            usageTracker.start(section, navFrom)
        }
        dispatchItems(feedAdapter.getVisibleItems())
        cacheItems(feedAdapter.getVisibleItems(5))
    }

    /**
     * After a listener opened content, the tracker is stopped and the flag cleared, so only the
     * next exit without navigation logs. Otherwise the view is logged under navFrom, navFrom
     * reverts from any markBackground value, and the flip exit is logged.
     */
    private fun exitFlip() {
        if (navigatedAway) {
            usageTracker.stop()

            navigatedAway = false
        } else {
            usageTracker.logSectionView(section, navFrom)
            navFrom = originalNavFrom
            ShareUsageTracker.logFlip(false)
        }

    }

    /**
     * Unseen ads are discarded before reset, so the discard still sees the current placements.
     */
    override fun onDestroy() {
        adManager.discardUnseenAds(lastVisiblePosition)
        adManager.reset()

        for (subscription in subscriptions) {
            subscription.unsubscribe()
        }
    }

    /**
     * Repeated calls with the same flip state do nothing, so enterFlip and exitFlip always
     * alternate.
     */
    override fun onFlipChanged(isFlipped: Boolean, isSupportingPage: Boolean) {

        if (this.isFlipped != isFlipped) {
            this.isFlipped = isFlipped

            ViewActivationUtil.setActivatedRecursive(rootView, isFlipped)

            if (isFlipped) {
                enterFlip()
            } else {
                exitFlip()
            }
        }
    }

    /**
     * The next section view is logged as "background" until exitFlip restores originalNavFrom.
     */
    fun markBackground() {
        navFrom = "background"
    }

    /**
     * Nothing happens until the list has a non-zero size. Sizes go to AdManager in dp with a
     * landscape flag, and each loaded holder is placed using scrollOffset and lastVisiblePosition
     * as they stand when the callback runs.
     */
    private fun refreshAdSlots() {
        val width = recyclerView.width
        val height = recyclerView.height
        if (width > 0 && height > 0) {
            val sectionIdentifier = section.magazineId
            val widthDp = AndroidUtil.pxToDp(width, activity)
            val heightDp = AndroidUtil.pxToDp(height, activity)

            val orientation = activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            adManager.loadAndPlaceAd(activity, section, sectionIdentifier, widthDp, heightDp,
                            lastVisiblePosition,
                            orientation, pageView.floatingViewCoordinator) { holder ->
                                feedAdapter.placeAd(holder, scrollOffset, lastVisiblePosition)
                            }
        }
    }

    /**
     * Content rows are recorded with originalNavFrom, and an actions row marks the tracker
     * visible. Other rows are ignored.
     */
    private fun dispatchItems(items: List<FeedRow>) {
        for (item in items) {
            if (item is PackageContentRow) {
                usageTracker.addSection(section, item.item.legacyItem as FeedItem, originalNavFrom)
            } else if (item is PackageActionsRow) {

                usageTracker.setVisible(true)
            }
        }
    }

    // Hands the package content items about to be shown to the shared item store
    private fun cacheItems(items: List<FeedRow>) {
        // Only package content rows are cached; their legacy items are keyed by id before being
        // stored.
        val feedItems = items.filter { it is PackageContentRow }
                .map { (it as PackageContentRow).item.legacyItem as FeedItem }
        val itemsById = FeedItemIdMapper.mapById(feedItems, false)
        FlipboardManager.instance.itemCache.putItems(itemsById)
    }

    override fun scrollToTop() {
        // Smooth-scrolls back to the first adapter row.
        recyclerView.smoothScrollToPosition(0)
    }

    override fun isAtTop(): Boolean {
        // True only when row 0 is completely visible. An empty list returns
        // RecyclerView.NO_POSITION, which is -1, and so counts as not at top.
        return layoutManager.findFirstCompletelyVisibleItemPosition() == 0
    }

    /**
     * Ad callbacks from rows, implemented here by AdActionHandler and passed to the adapter.
     */
    interface AdActionListener {
        fun onAdClicked(ad: Ad)

        fun onAdViewed(ad: Ad, itemView: View)

        fun onAdVisibilityChanged(ad: Ad, isViewable: Boolean)

        fun onAdDismissed(ad: Ad)
    }

    /**
     * Row actions, implemented by the anonymous object in init and passed to the adapter.
     */
    interface ItemActionListener {
        fun openItem(item: ValidItem<FeedItem>, firstItemView: View)

        fun openSection(link: ValidSectionLink)

        fun openTopicSection(link: ValidSectionLink)

        /** A tap on a section link inside a row's text. */
        fun onClickLink(link: ValidSectionLink)

        fun openUrl(url: String)

        fun playAudio(audioItem: AudioItem<FeedItem>)

        fun showItemOverflow(item: FeedItem, overflowButton: View, container: View)

        fun onMetricTap(metricType: String)

        fun openMagazineCover()

        fun refreshSection()

        fun openItemDetail()

        fun openItemInPage()
    }
}
