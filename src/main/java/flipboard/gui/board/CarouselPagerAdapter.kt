package flipboard.gui.board

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.gui.HomeCarouselViewPager
import flipboard.gui.section.Group
import flipboard.model.FeedItem
import flipboard.model.TopicInfo
import flipboard.presenter.SectionFeedPresenter
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * The pages of the home carousel: one feed page (a [SectionFeedPresenter]) per favourite section,
 * then the page that creates a new board. Until the favourites are loaded, a blank page stands
 * before the create page, so the first page is not taken for the create page. Keeps the header's
 * titles in step with the pager.
 */
class CarouselPagerAdapter(
        private val activity: FlipboardActivity,
        private val viewPager: HomeCarouselViewPager,
        private val titleLayout: SlidingTitleLayout,
        private val scrollPositionListener: (Float) -> Unit,
        val topicSelectedAction: (TopicInfo) -> Unit,
        private val sectionCreatedAction: (Section, Float) -> Unit
) : PagerAdapter() {

    /** The create-board page at the end of the carousel. */
    interface CreatePage {
        val view: View
        fun onPageShown()
    }

    var createPage: CreatePage? = CreateBoardPage(activity, topicSelectedAction)
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    private val presenters = SparseArray<SectionFeedPresenter>()
    private var initialState: Pair<Int, Bundle>? = null
    private val readyActions = mutableListOf<() -> Unit>()

    /** null until the favourites are first loaded. */
    var sections: List<Section>? = null
        set(value) {
            field = value
            for (i in 0 until presenters.size()) {
                presenters.valueAt(i).destroy()
            }
            presenters.clear()
            titleLayout.setTitles(value.orEmpty().map { it.title ?: "" })
            notifyDataSetChanged()
            val actions = readyActions.toList()
            readyActions.clear()
            actions.forEach { it() }
        }

    var currentPosition = 0
        private set

    val createPagePosition: Int
        get() = sections?.size ?: 1

    val feedItems: List<FeedItem>
        get() = presenterAt(currentPosition)?.items ?: emptyList()

    val groups: List<Group>
        get() = presenterAt(currentPosition)?.groups ?: emptyList()

    init {
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                titleLayout.setPosition(position + positionOffset)
                // 0 up to the page before the create page, 1 on the create page.
                scrollPositionListener(Math.max(0f, Math.min(1f, position + positionOffset - (createPagePosition - 1))))
            }

            override fun onPageSelected(position: Int) {
                currentPosition = position
                sectionAt(position)?.let { sectionCreatedAction(it, 1f) }
            }
        })
    }

    /** A saved page index and the saved state of its presenter, restored when that page is made. */
    fun setInitialState(state: Pair<Int, Bundle>?) {
        initialState = state
    }

    /** Runs the action once the sections are loaded (at once if they already are). */
    fun runWhenReady(action: () -> Unit) {
        if (sections != null) {
            action()
        } else {
            readyActions.add(action)
        }
    }

    fun sectionAt(position: Int): Section? = sections?.getOrNull(position)

    fun remoteIdAt(position: Int): String = sectionAt(position)?.remoteId ?: ""

    fun presenterAt(position: Int): SectionFeedPresenter? = presenters.get(position)

    /**
     * The page of the section with this remote id, or -2 if there is none. Unless exact, an id
     * with or without its "auth/" prefix matches too.
     */
    fun positionOf(remoteId: String?, exact: Boolean = true): Int {
        val index = sections.orEmpty().indexOfFirst { if (exact) it.remoteId == remoteId else it.matchesId(remoteId) }
        return if (index >= 0) index else -2
    }

    override fun getCount() = createPagePosition + if (createPage != null) 1 else 0

    override fun isViewFromObject(view: View, item: Any) = view === item

    override fun getItemPosition(item: Any) = PagerAdapter.POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = if (position == createPagePosition) {
            createPage!!.view
        } else if (sections == null) {
            View(activity)
        } else {
            val presenter = SectionFeedPresenter("home_carousel", false, sections!![position], true,
                    FlipboardManager.instance.isTablet2(), false, true, activityProvider = { activity })
            val state = initialState
            if (state != null && state.first == position) {
                presenter.restoreState(state.second)
                initialState = null
            }
            presenters.put(position, presenter)
            presenter.setActive(position == currentPosition && activity.isActive(), false)
            presenter.view
        }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
        val presenter = presenters.get(position)
        if (presenter != null && presenter.view === item) {
            presenter.destroy()
            presenters.remove(position)
        }
    }
}
