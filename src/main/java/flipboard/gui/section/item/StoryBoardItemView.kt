/*
 * Shows a storyboard feed item as a horizontally paged carousel, and serves as that carousel's
 * view adapter and page listener. bind turns the group's child items into carousel entries. It
 * expands multi-page children into one entry per page and inserts a flint ad's companion ads, and
 * getView then builds each page view by its kind. Page selection and active-state changes share
 * currentPage, viewedItems, adViewCount and viewStartTime to log impressions, swipe usage and
 * viewed time. A panning background slides out of view when scrolling leaves the multi-page range
 * held in rangeStart and rangeEnd. setItemClickListener and setViewFlags must run before pages are
 * built or selected, since their lateinit fields are read there.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.app.flipping.FlipUtil
import flipboard.app.R
import flipboard.gui.CarouselView
import flipboard.gui.FLTextIntf
import flipboard.gui.PanningImageView
import flipboard.gui.bindView
import flipboard.gui.section.CarouselPageListener
import flipboard.gui.section.ItemViewFactory
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdTracker
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.clamp
import flipboard.toolbox.ObservableHelper
import flipboard.toolbox.activation.ActiveStateListener
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ItemClickHelper
import flipboard.util.ViewUtil
import flipboard.ads.VerificationSession
import java.util.concurrent.atomic.AtomicInteger
import rx.Subscription

/**
 * A feed item that spans several pages appears in several consecutive StoryBoardCarouselItem
 * entries.
 */
class StoryBoardItemView(context: Context) : FrameLayout(context), ViewPager.OnPageChangeListener, CarouselView.CarouselViewAdapter<StoryBoardItemView.StoryBoardCarouselItem>, FeedItemView, ActiveStateListener {

    var feedItem: FeedItem? = null
    /**
     * Set in bind; the carousel position passed to onPageSelected, logImpression and
     * trackPageUsage indexes this list directly.
     */
    private lateinit var carouselItems: List<StoryBoardCarouselItem>
    private lateinit var section: Section
    private lateinit var storyBoardViewFlags: ItemViewFactory.ViewFlags
    private lateinit var storyBoardClickListener: View.OnClickListener
    private lateinit var onHorizontalPageChange: () -> Unit
    private val carouselView: CarouselView by bindView(R.id.carousel_view)
    private val panningBackgroundImageView: PanningImageView by bindView(R.id.panning_background_image)
    /**
     * Never reassigned here, so it stays 0; an entry whose pageIndex equals it is the first page
     * of its item.
     */
    private var storyBoardIndex: Int = 0

    var sectionViewUsageTracker: SectionViewUsageTracker? = null
    /**
     * Counts flint-ad events seen while active; it is reset on each activation and reported only
     * when non-zero.
     */
    private var adViewCount: AtomicInteger = AtomicInteger(0)
    private var adSubscription: Subscription? = null
    /**
     * Distinct items whose display metric fired during the current active period; its size goes to
     * trackViewed and it is cleared on deactivation.
     */
    private var viewedItems: MutableList<FeedItem> = ArrayList()
    private var viewabilityTracker: VerificationSession? = null
    /**
     * Holds -1 while inactive; activation stores elapsedRealtime so that deactivation can report
     * how long the view was active.
     */
    private var viewStartTime: Long = -1

    /**
     * Pixel offset from the previous onPageScrolled call, used to pan the background by the change
     * since then.
     */
    private var lastScrollPosition = 0

    /**
     * First and last carousel positions of a multi-page item, filled by buildCarouselItems and -1
     * until one is seen; with several multi-page children, the last one processed sets them.
     */
    private var rangeStart = -1
    private var rangeEnd = -1
    /**
     * Stays -1 until the first selection, which skips transition logging and all per-page
     * active-state handling.
     */
    private var currentPage = -1

    init {
        LayoutInflater.from(context).inflate(R.layout.item_storyboard, this)
    }

    override fun bind(section: Section, feedItem: FeedItem) {
        this.feedItem = feedItem
        this.section = section

        // Adapter and listener are attached before setItems so the carousel can call back into
        // this view when it builds pages.
        carouselView.setViewAdapter(this)
        carouselView.setOnPageChangeListener(this)

        carouselItems = buildCarouselItems(feedItem)
        carouselView.setItems(carouselItems)

        val firstItem = feedItem.items?.firstOrNull()
        val storyboardArrowHintDisabled = firstItem?.customizer?.customizations?.storyboardArrowHintDisabled == true
        // The arrow hint shows only when there is more than one page and the first child's
        // customizations do not turn it off.
        if (carouselItems.size > 1 && !storyboardArrowHintDisabled) {
            carouselView.showArrowHint()
        }
        carouselView.bind(section, feedItem)
        if (feedItem.flintAd != null) {
            carouselView.markAsFlintAd()
        }
        // Creates a verification session only when the flint ad carries verification scripts.
        updateViewabilityTracker()
    }

    override fun getItem(): FeedItem? {
        return feedItem
    }

    fun setItemClickListener(onClickListener: View.OnClickListener, onHorizontalPageChange: () -> Unit) {
        this.storyBoardClickListener = onClickListener
        this.onHorizontalPageChange = onHorizontalPageChange
    }

    fun setViewFlags(itemViewFlags: ItemViewFactory.ViewFlags) {
        this.storyBoardViewFlags = itemViewFlags
    }

    override fun onPageSelected(position: Int) {
        // The first selection only records the position, because there is no previous page to
        // deactivate or compare with.
        if (carouselView.viewCount > 0 && currentPage >= 0) {
            val oldView = carouselView.getViewAt(currentPage)
            val newView = carouselView.getViewAt(position)
            // Staying on the same story means the same position, or another page of the same item
            // compared by reference (for example positions 2 and 3 of one multi-page item). In
            // that case only MultiPageItemViews swap active state, with no impression or swipe
            // event.
            if (position == currentPage || carouselItems[currentPage].item === carouselItems[position].item) {
                if (position != currentPage) {
                    if (oldView is MultiPageItemView) {
                        oldView.setCarouselPageActive(false)
                    }
                    if (newView is MultiPageItemView) {
                        newView.setCarouselPageActive(true)
                    }
                }
            } else {
                // Moving to a different story activates the new page before deactivating the old
                // one. It then logs the new page's impression and a swipe event with the section,
                // franchise source, page count and position, and calls the horizontal-change
                // callback.
                if (newView is CarouselPageListener) {
                    newView.setCarouselPageActive(true)
                }
                if (oldView is CarouselPageListener) {
                    oldView.setCarouselPageActive(false)
                }
                logImpression(position)
                val usage = UsageEvent.create(UsageEvent.EventAction.swipe, UsageEvent.EventCategory.general)
                usage.set(UsageEvent.CommonEventData.section_id, section.sectionId)
                val navFrom = feedItem?.findAdditionalUsage()?.get("franchise_source")
                usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
                usage.set(UsageEvent.CommonEventData.number_items, carouselItems.size)
                usage.set(UsageEvent.CommonEventData.page_num, position)
                usage.submit()
                onHorizontalPageChange.invoke()
            }

            // Ad impression tracking runs on every selection after the first, including a
            // reselection.
            trackPageUsage(position)
        }
        currentPage = position
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val currentPosition = positionOffsetPixels
        val smoothScrollDelta = currentPosition - lastScrollPosition
        // position plus offset is the fractional page. For example, 2.5 is midway between pages 2
        // and 3; with rangeStart 1 and rangeEnd 2 that gives t = -0.5, so the background shifts
        // half its width left.
        val t = getPanFraction(position.toFloat() + positionOffset)
        panningBackgroundImageView.stopPanning()
        panningBackgroundImageView.translationX = measuredWidth.toFloat() * t

        // Inside the multi-page range the background stays in place. It auto-pans when the page
        // offset is 0, and otherwise follows the drag by the pixel change since the last callback.
        if (t == 0f) {
            if (currentPosition == 0) {
                panningBackgroundImageView.startPanning()
            } else {
                panningBackgroundImageView.stopPanning()
                panningBackgroundImageView.panBy(smoothScrollDelta)
            }
        }
        lastScrollPosition = currentPosition
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    // Shifts the panning background out of view when scrolling past the multi-page range
    private fun getPanFraction(position: Float): Float {
        // Before the range the fraction is positive, so position 0.3 with rangeStart 1 gives 0.7;
        // after the range it is negative. With no multi-page child both bounds are -1, so every
        // position of 0 or more gives -1 and the background sits a full width to the left.
        return when {
            position < rangeStart -> clamp(rangeStart - position, 0.0f, 1.0f)
            position > rangeEnd -> clamp(rangeEnd - position, -1.0f, 0.0f)
            else -> 0.0f
        }
    }

    override fun isFullBleed(): Boolean {
        return false
    }

    override fun getView(): StoryBoardItemView {
        return this
    }

    /**
     * Carousel-level clicks are off, so each page view sets its own listeners in getView.
     */
    override fun isItemEnabled(position: Int): Boolean {
        return false
    }

    override fun setClickListener(position: Int, onClickListener: View.OnClickListener) {
    }

    /**
     * Chooses a page view by entry kind. Muted items get a flagged placeholder, and multi-page
     * items or images with overlay customizations get a MultiPageItemView. Other items get a
     * factory-built item view, and entries without an item get an AdItemView.
     */
    override fun getView(storyBoardCarouselItem: StoryBoardCarouselItem, position: Int, view: View?, parent: ViewGroup): View {
        val item = storyBoardCarouselItem.item
        val pageIndex = storyBoardCarouselItem.pageIndex
        val ad = storyBoardCarouselItem.ad
        val itemView: View
        if (item != null) {
            if (FlipboardManager.instance.currentUser.isMuted(item)) {
                val flaggedItemViewHolder = FlaggedItemViewHolder(context, this, R.layout.flagged_item)
                val removedText: View? = flaggedItemViewHolder.view.findViewById(R.id.removed_text)
                (removedText as FLTextIntf).setText(resources.getString(R.string.story_hidden_label_title))
                itemView = flaggedItemViewHolder.view
                itemView.setOnClickListener(storyBoardClickListener)
            } else if (item.isMultiPage) {
                // Only the first page of a multi-page item sets the panning background image.
                if (pageIndex == 0) {
                    panningBackgroundImageView.setImage(item.image)
                }
                val multiPageItemView = MultiPageItemView(context)
                // The page body height is the parent's measured height minus the carousel header
                // height.
                multiPageItemView.setHeights(carouselView.headerHeight, parent.measuredHeight - carouselView.headerHeight)
                multiPageItemView.setIndex(pageIndex)
                multiPageItemView.bind(section, item)
                itemView = multiPageItemView
            } else if (item.isImage && ObservableHelper.isNotEmpty(item.overlayCustomizations)) {
                val multiPageItemView = MultiPageItemView(context)
                multiPageItemView.setHeights(carouselView.headerHeight, parent.measuredHeight - carouselView.headerHeight)
                multiPageItemView.setIndex(pageIndex)
                multiPageItemView.bind(section, item)
                itemView = multiPageItemView
            } else {
                // The shared view flags are changed for each item, so the video flag matches the
                // item now being built.
                storyBoardViewFlags.setVideo(item.isVideo)
                val storyBoardView = ItemViewFactory.createItemView(LayoutInflater.from(context), parent, section, null, item,
                        false, storyBoardViewFlags, true, false, storyBoardClickListener,
                        isPreview = false, usageTracker = sectionViewUsageTracker)
                storyBoardView.bind(section, item)
                storyBoardView.view.setOnClickListener(storyBoardClickListener)
                // Slot 0 opens the item's author section, or its topic section if there is no
                // author link, and passes that link's title.
                storyBoardView.setClickListener(0, View.OnClickListener {
                    val authorSectionLink = item.authorSectionLink ?: item.topicSectionLink
                    ItemClickHelper.openItemSource(ViewUtil.getActivity(this), storyBoardView.view, section, item, "layout", authorSectionLink?.title)
                })
                storyBoardView.setContentTopPadding(carouselView.headerHeight)
                if (item.isVideo) {
                    storyBoardView.view.setBackgroundColor(Color.BLACK)
                }
                itemView = storyBoardView.view
            }
        } else {
            // Entries with no feed item hold an ad, and its asset is chosen for this view's
            // current width and height.
            val adItemView = View.inflate(context, R.layout.item_ad, null) as AdItemView
            adItemView.setAdHolder(section, AdTracker.AdHolder(ad!!, ad?.getBestAssetToDisplay(width, height, false)))
            adItemView.bind(section, ad?.item)
            itemView = adItemView
        }
        return itemView
    }

    override fun canClick(item: StoryBoardCarouselItem, position: Int): Int {
        return 0
    }

    private fun buildCarouselItems(feedItem: FeedItem): List<StoryBoardCarouselItem> {
        val carouselItems = ArrayList<StoryBoardCarouselItem>()
        // Without a flint ad, muted children are removed from feedItem.items in place. If all are
        // muted, the last child is kept, or a new "status" item is used when there are none, so
        // the carousel always has at least one entry.
        if (feedItem.flintAd == null) {
            var visibleItems = feedItem.items?.filter { !FlipboardManager.instance.currentUser.isMuted(it) } ?: emptyList()
            if (visibleItems.isEmpty()) {
                visibleItems = listOf(feedItem.items?.lastOrNull() ?: FeedItem("status"))
            }
            feedItem.items = visibleItems
        }
        // Each child is tagged with the bound group as its parent. A child spanning n pages yields
        // n entries; for example, span 3 starting when the list holds 2 entries adds entries 2, 3
        // and 4 and sets rangeStart 2 and rangeEnd 4.
        feedItem.items?.forEach { item ->
            item.parentGroup = this.feedItem
            if (item.multiPageSpan > 0) {
                var numPages = item.multiPageSpan
                var pageIndex = storyBoardIndex
                while (numPages > 0) {
                    if (pageIndex == storyBoardIndex) {
                        rangeStart = carouselItems.size
                    }
                    rangeEnd = carouselItems.size
                    carouselItems += StoryBoardCarouselItem(item, pageIndex)
                    pageIndex++
                    numPages--
                }
            } else {
                // Children with a multiPageSpan of 0 or less get one entry.
                carouselItems += StoryBoardCarouselItem(item, storyBoardIndex)
            }
        }
        // Insert the companion ads of the flint ad. A non-negative index refers to the feed item at that index
        // (not the computed position) and the ad goes before its pages; index -3 appends the ad at the end.
        feedItem.flintAd?.companion_ads?.forEach { companionAds ->
            if ((companionAds.index < 0 && companionAds.index != -3)
                    || companionAds.companion_ad == null) {
                return@forEach
            }
            // The position is computed against the list as already changed, so companion ads
            // inserted earlier are counted.
            carouselItems.add(
                    if (companionAds.index >= 0)
                        countPagesBefore(companionAds.index, carouselItems)
                    else
                        carouselItems.size,
                    StoryBoardCarouselItem(companionAds.companion_ad!!, storyBoardIndex))
        }

        return carouselItems
    }

    /**
     * Counts entries before the first one whose item equals the child at feedItemIndex; if that
     * child starts at entry 3 it returns 3. If no entry matches, takeWhile keeps all entries and
     * the list size is returned.
     */
    private fun countPagesBefore(feedItemIndex: Int, carouselItems: List<StoryBoardCarouselItem>): Int {
        val targetItem = feedItem?.items?.get(feedItemIndex)
        return carouselItems.takeWhile { it.item != targetItem }.size
    }

    override fun onActiveStateChanged(active: Boolean): Boolean {
        // Per-page work needs a selected page, while the viewability session below is handled in
        // every case.
        if (currentPage >= 0) {
            val view = carouselView.getViewAt(currentPage)
            if (active) {
                // Activation starts the view timer, logs the current page's impression and resumes
                // panning on multi-page pages. It also counts AdTracker events for this item's
                // flint ad until deactivation.
                viewStartTime = SystemClock.elapsedRealtime()
                logImpression(currentPage)
                if (view is MultiPageItemView) {
                    panningBackgroundImageView.startPanning()
                }
                if (view is CarouselPageListener) {
                    view.setCarouselPageActive(true)
                }
                adViewCount.set(0)
                adSubscription = AdTracker.adEvents.doOnNext { ad ->
                    if (ad === feedItem?.flintAd) {
                        adViewCount.incrementAndGet()
                    }
                }.subscribe()
            } else if (feedItem != null) {
                // Deactivation reports the viewed metric only if a timer was running. It passes
                // the active time, the number of distinct displayed items, and the ad-event count,
                // or null when that count is zero.
                if (feedItem?.metricValues?.viewed != null && viewStartTime > 0L) {
                    val viewCount = adViewCount.get()
                    AdTracker.trackViewed(feedItem?.metricValues?.viewed, SystemClock.elapsedRealtime() - viewStartTime, viewedItems.size, if (viewCount != 0) viewCount else null, false)
                }
                viewStartTime = -1
                if (view is MultiPageItemView) {
                    panningBackgroundImageView.stopPanning()
                }
                if (view is CarouselPageListener) {
                    view.setCarouselPageActive(false)
                }
                // Resets the subscription and viewed list so the next activation starts counting
                // from zero.
                adSubscription?.unsubscribe()
                adSubscription = null
                viewedItems.clear()
            }
        }
        if (active) {
            viewabilityTracker?.let {
                it.start()
                it.onImpressionLogged()
            }
        } else {
            // The stopped session is replaced by a new one, ready for the next activation.
            viewabilityTracker?.stop()
            updateViewabilityTracker()
        }
        return active
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Panning stops whenever a flip starts, and section events refresh the carousel; both
        // streams are passed through ViewUtil.bindTo with this view.
        val flipStartedEvents = FlipUtil.events().filter(FlipStartedFilter)
        val stopPanningEvents = ObservableHelper.wrap(flipStartedEvents).doOnNext { panningBackgroundImageView.stopPanning() }
        ViewUtil.bindTo(stopPanningEvents, this).subscribe()
        ViewUtil.bindTo(FlipboardManager.instance.currentUser.sectionEvents.events, this).subscribe { carouselView.refresh(true) }
    }

    private fun logImpression(position: Int) {
        val pageIndex = carouselItems[position].pageIndex
        val item = carouselItems[position].item
        // Only an item's first page logs, so moving within a multi-page item does not log it
        // again; albums log each child's display metric instead of their own.
        if (item != null && pageIndex == storyBoardIndex) {
            sectionViewUsageTracker?.addSection(section, item, "story_board")
            if (item.isAlbum) {
                item.items?.forEach { logDisplayMetric(it) }
            } else {
                logDisplayMetric(item)
            }
        }
    }

    private fun logDisplayMetric(item: FeedItem) {
        // Fires only when the item has a display metric, and records the item in viewedItems at
        // most once.
        item.metricValues?.display?.let {
            AdTracker.trackDisplay(it, null, false, false)
            if (!viewedItems.contains(item)) {
                viewedItems.add(item)
            }
        }
    }

    private fun trackPageUsage(position: Int) {
        // Only ad entries with an impression value are tracked, and only while the ad is not
        // already marked as logged.
        val ad = carouselItems[position].ad
        if (ad != null) {
            ad.impressionValue?.let {
                if (!ad.impressionLogged) {
                    AdTracker.track(it, AdTracker.TrackingEvent.IMPRESSION, ad.impression_tracking_urls, false, ad)
                }
            }
        }
    }

    fun updateViewabilityTracker() {
        // Replaces viewabilityTracker only when the feed item, flint ad and scripts all exist;
        // otherwise any earlier session is kept.
        val feedItem = feedItem ?: return
        val flintAd = feedItem.flintAd ?: return
        val verificationScripts = flintAd.vendor_verification_scripts ?: return

        viewabilityTracker = VerificationSession.create(this, context, verificationScripts)
    }

    /**
     * One carousel page that holds either a feed item or an ad, never both, plus the page index
     * within its item.
     */
    class StoryBoardCarouselItem {
        val item: FeedItem?
        val ad: Ad?
        var pageIndex = -1
            private set

        constructor(item: FeedItem, pageIndex: Int) {
            this.item = item
            ad = null
            this.pageIndex = pageIndex
        }

        constructor(ad: Ad, pageIndex: Int) {
            item = null
            this.ad = ad
            this.pageIndex = pageIndex
        }
    }

}
