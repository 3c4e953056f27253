package flipboard.gui.section

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.ads.ActionBarView
import flipboard.ads.SectionPage
import flipboard.app.R
import flipboard.flip.FlipPagerAdapter
import flipboard.flip.FlipView
import flipboard.gui.FollowButton
import flipboard.gui.community.CommunityGroupHeaderView
import flipboard.gui.community.JoinButton
import flipboard.gui.section.header.TopicHeaderView
import flipboard.model.FeedItem
import flipboard.service.FeedRefresher
import flipboard.service.Section
import flipboard.service.isCuratedPackage
import flipboard.service.isGroupSection
import flipboard.service.nglFeedConfig
import flipboard.toolbox.observeOnMain
import flipboard.util.AppServices
import flipboard.util.bindTo

/**
 * Shows a section as a flip view, one page per item, kept up to date with the section's item
 * events; loads the section when it has no items yet or is marked dirty, and the next page when
 * the last one is reached. An empty or failed section shows a message page instead; a curated
 * package or a section with a feed config, once its meta says so, the package feed page as its one page.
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

    val items: List<FeedItem> get() = section.items
    val groups: List<Group>? get() = null
    val view: View get() = getContentView()

    private val isPackage: Boolean get() = section.isCuratedPackage || section.nglFeedConfig != null

    private val adapter = object : FlipPagerAdapter() {
        override fun getCount() = if (section.items.isEmpty() || isPackage) 1 else section.items.size

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val page = when {
                isPackage -> packagePage().rootView
                section.items.isEmpty() -> messagePage(container)
                else -> itemPage(container, section.items[position])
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
            if (allowLoadMore && packagePage == null && position == section.items.size - 1) {
                FeedRefresher.loadMoreSection(section)
            }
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
                            adapter.notifyDataSetChanged()
                        }
                        is Section.ItemEvent.Error -> if (section.items.isEmpty()) {
                            message = activity.getString(R.string.something_wrong_error_message)
                            adapter.notifyDataSetChanged()
                        }
                        else -> Unit
                    }
                }
        if (section.items.isEmpty() || section.isDirty) {
            FeedRefresher.refreshSectionWithLimit(section, false)
        }
        return flipView
    }

    private fun messagePage(container: ViewGroup): View {
        val page = FrameLayout(container.context)
        val text = TextView(container.context)
        text.text = message ?: container.context.getString(if (section.isLoading) R.string.loading else R.string.section_empty_message)
        page.addView(text, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER))
        return page
    }

    private fun itemPage(container: ViewGroup, item: FeedItem): View {
        val page = LayoutInflater.from(container.context).inflate(R.layout.section_item_page, container, false)
        page.findViewById<TextView>(R.id.section_item_page_title).text = item.title ?: item.plainText
        page.findViewById<TextView>(R.id.section_item_page_excerpt).text = item.strippedExcerptText ?: item.description
        page.findViewById<TextView>(R.id.section_item_page_byline).text = item.authorDisplayName ?: item.sourceDomain
        page.setOnClickListener { openItem(item) }
        return page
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
    }

    fun stop() {
        active = false
    }

    /** The flip pages carry no ad slots, so there are no ads to ask for again. */
    fun refreshAds() {
    }

    fun refresh() {
        FeedRefresher.refreshSectionWithLimit(section, true)
    }

    fun destroy() {
        active = false
        packagePage?.onDestroy()
    }
}
