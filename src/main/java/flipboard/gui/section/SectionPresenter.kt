package flipboard.gui.section

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.ads.ActionBarView
import flipboard.ads.AdQueryConfig
import flipboard.ads.SectionPage
import flipboard.app.R
import flipboard.flip.FlipPagerAdapter
import flipboard.flip.FlipView
import flipboard.gui.FloaterContainer
import flipboard.gui.FollowButton
import flipboard.gui.community.CommunityGroupHeaderView
import flipboard.gui.community.JoinButton
import flipboard.gui.section.header.TopicHeaderView
import flipboard.gui.section.item.NativeAdItem
import flipboard.gui.section.item.StoryBoardItemView
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.AdTracker
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.isCuratedPackage
import flipboard.service.isGroupSection
import flipboard.service.nglFeedConfig
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.observeOnMain
import flipboard.util.AppServices
import flipboard.util.bindTo
import java.util.TreeMap

/**
 * Shows a section as a flip view, one page per item, kept up to date with the section's item
 * events; loads the section when it has no items yet or is marked dirty, and the next page when
 * the last one is reached. An empty or failed section shows a message page instead; a curated
 * package or a section with a feed config, once its meta says so, the package feed page as its one page.
 * Ads from the ad server go between the item pages, as AdManager places them on the package page.
 */
class SectionPresenter(
        private val navFrom: String,
        private val showToolbar: Boolean,
        val section: Section,
        private val allowLoadMore: Boolean,
        private val isTablet: Boolean,
        private val launchedFromOtherApp: Boolean,
        private val isCarousel: Boolean,
        private val enableSectionFilteringAggregator: Boolean = false,
        private val activityProvider: () -> FlipboardActivity?) {

    private val activity: FlipboardActivity get() = activityProvider()!!
    private val pages: FlipView by lazy { createFlipView() }
    /** A curated package is shown as the package feed page, a vertical list, not as flip pages. */
    private var packagePage: SectionPage? = null
    private var message: CharSequence? = null
    private var active = false
    /** The ads placed among the pages, by page index. */
    private val placedAds = TreeMap<Int, AdTracker.AdHolder>()
    private val adManager = AdManager(false, adQueryConfig = AdQueryConfig(wantWtd = false, wantCats = false), getPlacedAds = { placedAds })
    /** Flip pages float no video ads (they are asked to skip them), so nothing is ever put in this container. */
    private val floaters by lazy { FloaterContainer(FrameLayout(activity).apply { addView(View(activity)) }, RecyclerView(activity)) }

    /** The section's items but those the user hid (reported) or muted; a group only once all its stories are (its storyboard leaves out the others). */
    val items: List<FeedItem> get() = FlipboardManager.instance.user.let { user -> section.items.filterNot { if (it.isGroup) it.items.orEmpty().all(user::isMuted) else user.isMuted(it) } }
    val groups: List<Group>? get() = null
    val view: View get() = getContentView()

    private val isPackage: Boolean get() = section.isCuratedPackage || section.nglFeedConfig != null

    private val adapter = object : FlipPagerAdapter() {
        override fun getCount() = if (items.isEmpty() || isPackage) 1 else items.size + placedAds.size

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val page = when {
                isPackage -> packagePage().rootView
                items.isEmpty() -> messagePage(container)
                else -> placedAds[position]?.let { adPage(it) } ?: itemPage(container, items[position - placedAds.headMap(position).size])
            }
            if (position == 0 && !isCarousel && !isPackage && section.items.isNotEmpty()) addHeader(page as ViewGroup)
            if (showToolbar && !isPackage) addBar(page as ViewGroup)
            container.addView(page)
            return page
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun isViewFromObject(view: View, `object`: Any) = view === `object`

        override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
            if (allowLoadMore && packagePage == null && position == getCount() - 1) {
                FeedRefresher.loadMoreSection(section)
            }
            placeAds(container as FlipView)
        }
    }

    fun getFlipView(): FlipView = pages

    /** The flip view, the view the screen shows. */
    fun getContentView(): View = pages

    private fun packagePage(): SectionPage = packagePage
            ?: SectionPage(activity, section, navFrom, isCarousel).apply { onCreate(null); onFlipChanged(active, false); packagePage = this }

    private fun createFlipView(): FlipView {
        val flipView = FlipView(activity)
        flipView.orientation = if (isTablet) FlipView.Orientation.HORIZONTAL else FlipView.Orientation.VERTICAL
        flipView.setAdapter(adapter)
        section.itemEventBus.events()
                .observeOnMain()
                .bindTo(flipView)
                .subscribe { event ->
                    when (event) {
                        // the package page follows the section's items itself
                        is Section.ItemEvent.Updated -> if (packagePage == null) {
                            message = null
                            refreshPages()
                        }
                        is Section.ItemEvent.Error -> if (section.items.isEmpty()) {
                            message = activity.getString(R.string.something_wrong_error_message)
                            adapter.notifyDataSetChanged()
                        }
                        else -> Unit
                    }
                }
        // the package page takes a hidden story's row out itself (built anew, its page would stop following the section)
        FlipboardManager.instance.user.hiddenItemEvents.events.observeOnMain().bindTo(flipView).subscribe { if (packagePage == null) refreshPages() }
        if (section.items.isEmpty() || section.isDirty) {
            FeedRefresher.refreshSectionWithLimit(section, false)
        }
        return flipView
    }

    /** Builds the pages anew for the section's items as they are now; ads left past the pages' new end come right after the last story, in their order. */
    private fun refreshPages() {
        val stories = items.size
        placedAds.keys.toList().forEachIndexed { i, at -> if (at > stories + i) placedAds[stories + i] = placedAds.remove(at)!! }
        adapter.notifyDataSetChanged()
    }

    private fun messagePage(container: ViewGroup): View {
        val page = FrameLayout(container.context)
        val text = TextView(container.context)
        text.text = message ?: container.context.getString(if (section.isLoading) R.string.loading else R.string.section_empty_message)
        page.addView(text, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER))
        return page
    }

    /**
     * A group's page is a storyboard, a section's its link page; any other item's page shows who
     * posted it (the tablet's attribution on tablets) and a "More" control that opens its menu.
     */
    private fun itemPage(container: ViewGroup, item: FeedItem): View {
        val inflater = LayoutInflater.from(container.context)
        if (item.isGroup) return storyboard(item)
        if (item.isSection) {
            return ItemViewFactory.createItemView(inflater, container, section, null, item, isTablet, ItemViewFactory.ViewFlags(), isCarousel, true,
                    View.OnClickListener { openItem(item) }, false, null).apply { bind(section, item) }.view
        }
        val page = inflater.inflate(R.layout.section_item_page, container, false)
        page.findViewById<TextView>(R.id.section_item_page_title).text = item.title ?: item.plainText
        page.findViewById<TextView>(R.id.section_item_page_excerpt).text = item.strippedExcerptText ?: item.description
        // its picture (a synced section's from the sync's download), marked when it is a video's
        item.availableImage?.let { flipboard.util.ImageManager.with(activity).load(it).into(page.findViewById<flipboard.gui.FLMediaView>(R.id.section_item_page_image).apply { visibility = View.VISIBLE }) }
        if (item.isVideo) page.findViewById<View>(R.id.section_item_page_play).visibility = View.VISIBLE
        val attribution = page.findViewById<ViewGroup>(R.id.section_item_page_attribution)
        if (isTablet) {
            attribution.addView((inflater.inflate(R.layout.attribution_tablet, attribution, false) as AttributionTablet).apply { bind(section, item) })
        } else {
            attribution.addView(ItemActionBarAttribution(activity).apply { if (item.referredByItems != null) bindItem(section, item) else bindStatusItem(section, item) })
        }
        page.findViewById<View>(R.id.section_item_page_more).setOnClickListener { ItemOverflowMenu.showOverflowMenu(activity, it, item, section, hasVisibility = true) }
        page.setOnClickListener { openItem(item) }
        return page
    }

    /** A group (or a storyboard ad) as pages swiped sideways; a tap opens the story shown. */
    private fun storyboard(group: FeedItem): View = StoryBoardItemView(activity).apply {
        setViewFlags(ItemViewFactory.ViewFlags())
        setItemClickListener(View.OnClickListener { page -> group.items?.getOrNull((page.parent as ViewPager).currentItem)?.let { openItem(it) } }, {})
        bind(section, group)
    }

    /** A storyboard ad's page is a storyboard, any other ad's a native ad page. */
    private fun adPage(holder: AdTracker.AdHolder): View {
        val board = holder.ad.item.refersTo?.takeIf { it.isStoryBoard }
        return board?.let { storyboard(it) } ?: NativeAdItem(activity, true).apply { bind(section, holder.ad.item) }.view
    }

    /** A topic's first page starts with its header and follow button, a group's with its header and join button. */
    private fun addHeader(page: ViewGroup) {
        if (section.isGroupSection) {
            page.addView(CommunityGroupHeaderView(activity).apply { bindSection(section) }, 0)
            page.addView(JoinButton(activity, section, navFrom).getView(), 1)
        } else if (section.isTopic) {
            val header = LayoutInflater.from(activity).inflate(R.layout.topic_header, page, false) as TopicHeaderView
            header.setItem(section)
            page.addView(header, 0)
            page.addView(FollowButton(activity).apply { setSection(section) }, 1)
        }
    }

    /** The section's bar at the top of each page, as on the package page: back, and the title that opens the content guide. */
    private fun addBar(page: ViewGroup) {
        val bar = ActionBarView(activity)
        bar.setSection(section)
        bar.getSectionTitleView().setOnClickListener { SectionContentGuide(activity, section).show() }
        bar.findViewById<View>(R.id.package_action_bar_back_button).setOnClickListener { activity.finish() }
        // a page that stacks its children (a storyboard, a section's link, an ad) starts them below the bar
        if (page !is android.widget.LinearLayout) (0 until page.childCount).forEach { (page.getChildAt(it).layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = bar.layoutParams.height }
        page.addView(bar, 0)
    }

    /** Opens the item as a tap in the feed does: a video in the player, a story's page in the browser. */
    private fun openItem(item: FeedItem) {
        AppServices.openItem(item, section, activity, navFrom, false)
    }

    fun restoreState(state: Bundle?) {
        state ?: return
        val index = state.getInt("page_index", 0)
        pages.post { pages.flipTo(index, false) }
    }

    fun saveState(): Bundle {
        val state = Bundle()
        state.putInt("page_index", pages.currentPageIndex)
        return state
    }

    fun setActive(active: Boolean, fromLifecycle: Boolean) {
        this.active = active
        packagePage?.onFlipChanged(active, false)
        if (active) refreshAds()
    }

    fun stop() {
        active = false
    }

    /**
     * While shown: reports the impression of the ad on the current page, and asks AdManager for
     * the next ad, placed its minimum of item pages after the current page or the last ad.
     */
    fun refreshAds() = placeAds(pages)

    private fun placeAds(flipView: FlipView) {
        if (!active || isPackage || section.items.isEmpty()) return
        val current = flipView.currentPageIndex
        placedAds[current]?.let { adManager.logImpression(it.ad, it.ad.impression_tracking_urls, AdTracker.TrackingEvent.IMPRESSION) }
        adManager.loadAndPlaceAd(activity, section, section.remoteId, AndroidUtil.pxToDp(flipView.width, activity), AndroidUtil.pxToDp(flipView.height, activity),
                current, true, floaters) { holder ->
            val at = maxOf(adManager.lastPlacedAdIndex + 1, flipView.currentPageIndex) + holder.ad.min_items_before_shown.coerceAtLeast(1)
            if (at <= adapter.getCount()) {
                adManager.consumePendingAd()
                placedAds[at] = holder
                adapter.notifyDataSetChanged()
            }
        }
    }

    fun refresh() {
        FeedRefresher.refreshSectionWithLimit(section, true)
    }

    fun destroy() {
        active = false
        packagePage?.onDestroy()
        adManager.stop()
    }
}
