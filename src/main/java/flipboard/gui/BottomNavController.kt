/*
 * Builds a bottom-navigation screen from one inflated layout: a ViewFlipper that shows one page at
 * a time and a tab bar. The screen has five pages (the home presenter passed in, plus following,
 * search, notifications and profile), each paired with a tab in the pages map. The init block adds
 * every page view and tab in map order, then selects the start page. All later switches go through
 * setCurrentItem, which swaps the active tab and presenter; tapping the tab that is already active
 * runs a per-page reselect action instead.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ViewFlipper
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.board.ProfilePage
import flipboard.gui.search.SearchPage
import flipboard.gui.notifications.NotificationsView
import flipboard.gui.personal.TocView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionSync

/**
 * Suppresses the lint warning for inflating contentView with a null parent; tab views, by
 * contrast, are inflated against bottomNav with attachToRoot false.
 */
@SuppressLint("InflateParams")
class BottomNavController(
        activity: FlipboardActivity,
        private val homePresenter: HomeCarouselController,
        initialPageIndex: Int
) {

    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.bottom_nav_ui, null)

    private val viewFlipper: ViewFlipper = contentView.findViewById(R.id.bottom_nav_ui_view_flipper)
    private val bottomNav: ViewGroup = contentView.findViewById(R.id.bottom_nav_ui_bottom_nav)

    private val followingPage: TocView = TocView(activity, true, false, { anchor ->
        // the grid's "More" menu syncs the followed sections for reading offline
        ActionMenu(activity, anchor).apply { addItem(R.string.sync_sections) { SectionSync(activity, FlipboardManager.instance.user.sections).startSync() } }.show()
    })
    private val searchPage: SearchPage = SearchPage(activity, viewFlipper)
    private val notificationsPage: NotificationsView = NotificationsView(activity, true, false)
    private val profilePage: ProfilePage = ProfilePage(activity)
    /**
     * mapOf keeps insertion order, so init adds the views in index order and each page's flipper
     * child position equals its index. For example, profile is the fifth child, at position 4,
     * which is what displayedChild is set to.
     */
    private val pages: Map<Int, BottomNavItem> = mapOf(
            Pair(PAGE_INDEX_HOME, BottomNavItem(
                    PAGE_INDEX_HOME,
                    homePresenter,
                    BottomNavViewHolder(activity, bottomNav, R.drawable.ic_bottom_nav_home, R.string.home_title)
            )),
            Pair(PAGE_INDEX_FOLLOWING, BottomNavItem(
                    PAGE_INDEX_FOLLOWING,
                    followingPage,
                    BottomNavViewHolder(activity, bottomNav, R.drawable.ic_bottom_nav_toc, R.string.following_title)
            )),
            Pair(PAGE_INDEX_SEARCH, BottomNavItem(
                    PAGE_INDEX_SEARCH,
                    searchPage,
                    BottomNavViewHolder(activity, bottomNav, R.drawable.ic_bottom_nav_search, R.string.explore_page_name)
            )),
            Pair(PAGE_INDEX_NOTIFICATIONS, BottomNavItem(
                    PAGE_INDEX_NOTIFICATIONS,
                    notificationsPage,
                    BottomNavViewHolder(activity, bottomNav, R.drawable.ic_bottom_nav_notifications, R.string.content_guide_notifications_section_display_name)
            )),
            Pair(PAGE_INDEX_PROFILE, BottomNavItem(
                    PAGE_INDEX_PROFILE,
                    profilePage,
                    BottomNavViewHolder(activity, bottomNav, R.drawable.ic_bottom_nav_profile, R.string.profile)
            ))
    )

    /**
     * Holds the home item only until init runs; init deactivates this placeholder without
     * recycling it.
     */
    private var currentItem: BottomNavItem = pages.values.first()

    init {
        pages.values.forEach { item ->
            viewFlipper.addView(item.presenter.view)

            item.viewHolder.itemView.also {
                // Every tap, including one on the already active tab, goes through setCurrentItem,
                // which decides between switching and reselecting.
                it.setOnClickListener { setCurrentItem(item) }
                bottomNav.addView(it)
            }
        }

        // The start page is selected once the flipper holds every page, so displayedChild can
        // reach it. An unknown start index fails fast here, while selectPage silently ignores one.
        setCurrentItem(pages.get(initialPageIndex) ?: throw IllegalArgumentException("Invalid page index: $initialPageIndex"), isInit = true)
    }

    /**
     * An unknown index is a no-op, so selectPage(7) does nothing. Passing the current index runs
     * the reselect action, just as a tap would.
     */
    fun selectPage(pageIndex: Int)  {
        pages.get(pageIndex)?.also { setCurrentItem(it) }
    }

    /**
     * BottomNavItem has no equals override, so the check compares identity. isInit forces a full
     * switch even when the start page is home and so already equals currentItem; this makes sure
     * the start tab is activated and enterFrom is called. Recycling is skipped during init because
     * the placeholder presenter was never entered.
     */
    private fun setCurrentItem(item: BottomNavItem, isInit: Boolean = false) {
        if (isInit || item != currentItem) {
            currentItem.viewHolder.setActive(false)
            if (!isInit) {
                currentItem.presenter.recycle()
            }
            currentItem = item
            item.viewHolder.setActive(true)
            item.presenter.enterFrom("bottom_nav")
            // The flipper switches last, after the old presenter is recycled and the new one has
            // been entered.
            viewFlipper.displayedChild = item.index
        } else {
            onItemReselected(item)
        }
    }

    /**
     * Home reuses the presenter's back handling and ignores its result. Search has no reselect
     * action.
     */
    private fun onItemReselected(item: BottomNavItem) {
        when (item.index) {
            PAGE_INDEX_HOME -> homePresenter.handleBackPressed()
            PAGE_INDEX_FOLLOWING -> followingPage.scrollToTop()
            PAGE_INDEX_SEARCH -> {}
            PAGE_INDEX_NOTIFICATIONS -> notificationsPage.refresh()
            PAGE_INDEX_PROFILE -> profilePage.refreshTab()
            else -> {}
        }
    }

    fun unsubscribeNotifications() {
        notificationsPage.unsubscribe()
    }

    /**
     * Returns true when the press was used to leave a non-home page for home. The home key is
     * always in pages, so the !! cannot fail. On home, the presenter's own answer is passed on.
     */
    fun handleBackPressed(): Boolean {
        return if (currentItem.index != PAGE_INDEX_HOME) {
            setCurrentItem(pages.get(PAGE_INDEX_HOME)!!)
            true
        } else {
            homePresenter.handleBackPressed()
        }
    }

    fun getPageName(): String? = when (currentItem.index) {
        // Can be null if the presenter has no current remote id.
        PAGE_INDEX_HOME -> homePresenter.currentRemoteId
        PAGE_INDEX_FOLLOWING -> "bottom_nav_page_toc"
        PAGE_INDEX_SEARCH -> "bottom_nav_page_search"
        PAGE_INDEX_NOTIFICATIONS -> "bottom_nav_page_notifications"
        PAGE_INDEX_PROFILE -> "bottom_nav_page_profile"
        else -> "bottom_nav_page_unknown"
    }

    /**
     * Only home exposes feed items or a section; every other page returns null.
     */
    fun getFeedItems(): List<FeedItem>? = if (currentItem.index == PAGE_INDEX_HOME) {
        homePresenter.feedItems
    } else {
        null
    }

    fun getSection(): Section? = if (currentItem.index == PAGE_INDEX_HOME) {
        homePresenter.currentSection
    } else {
        null
    }

    companion object  {
        /**
         * These values serve as the map keys, the flipper child positions and the when branches,
         * so they must stay 0 to 4 in the map's order.
         */
        const val PAGE_INDEX_HOME = 0
        const val PAGE_INDEX_FOLLOWING = 1
        const val PAGE_INDEX_SEARCH = 2
        const val PAGE_INDEX_NOTIFICATIONS = 3
        const val PAGE_INDEX_PROFILE = 4
    }

    private class BottomNavItem(
            val index: Int,
            val presenter: NavigableView,
            val viewHolder: BottomNavViewHolder
    )

    private class BottomNavViewHolder(
            context: Context,
            parent: ViewGroup,
            iconResId: Int,
            titleResId: Int
    ) {

        /**
         * Not attached here; init adds itemView to bottomNav after wiring its click listener.
         */
        val itemView: View = LayoutInflater.from(context).inflate(R.layout.bottom_nav_view, parent, false)

        private val iconView: ImageView = itemView.findViewById(R.id.bottom_nav_view_icon)
        private val bottomLine: View = itemView.findViewById<View>(R.id.bottom_nav_view_bottom_line)

        init {
            iconView.apply {
                setImageResource(iconResId)
                // Starts at the same alpha setActive uses for inactive, so every tab begins
                // unselected until init activates one.
                alpha = 0.32f
                contentDescription = context.getString(titleResId)
            }
        }

        /**
         * The tab's icon selection state, its opacity and the visibility of its underline all
         * change together. INVISIBLE keeps the line's space, so tab height does not shift.
         */
        fun setActive(isActive: Boolean) {
            iconView.isSelected = isActive
            iconView.alpha = if (isActive) 1f else 0.32f
            bottomLine.visibility = if (isActive) View.VISIBLE else View.INVISIBLE
        }

    }

}
