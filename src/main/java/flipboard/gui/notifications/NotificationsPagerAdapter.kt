/*
 * Supplies a ViewPager with two fixed pages: recent notifications at position 0 and
 * shared-with-you at 1. Both pages are created once at construction, and their root views are only
 * attached and detached, never rebuilt. The primary position from the pager and the active flag
 * from setActive feed activatePage, which logs an enter event each time a page comes into view
 * while the tab is active.
 */
package flipboard.gui.notifications

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.tabs.NotificationTabPage

internal class NotificationsPagerAdapter(private val activity: FlipboardActivity, onRefresh: () -> Unit) : PagerAdapter(), NotificationTabPage {

    private var active = false
    /**
     * -1 means no page has been made primary yet. For activePosition it also means nothing is
     * logged, so the next activation logs again.
     */
    private var primaryPosition = -1
    private var activePosition = -1

    private val recentPage = RecentNotificationsPage(activity, null, onRefresh)
    private val sharedPage = NotificationSharedPage(activity, null, onRefresh)

    override fun getPageTitle(position: Int): CharSequence {
        val resId = when (position) {
            0 -> R.string.notification_tab_recent
            1 -> R.string.shared_with_you
            else -> throw IllegalArgumentException("Can't get title for position " + position)
        }
        return activity.getString(resId)
    }

    /**
     * Example: while active, swiping to 1 logs shared once, and repeated setPrimaryItem(1) calls
     * log nothing more. After setActive(false), activePosition resets to -1, so setActive(true) on
     * page 1 logs shared again.
     */
    private fun activatePage(position: Int) {
        if (active) {
            if (activePosition != position) {
                activePosition = position
                when (position) {
                    0 -> recentPage.logEnterEvent()
                    1 -> sharedPage.logEnterEvent()
                }
            }
        } else {
            activePosition = -1
        }
    }

    /**
     * The flag is stored before activatePage runs so that the check uses the new state. If no
     * primary page has been set yet, position -1 matches no branch and nothing is logged.
     */
    fun setActive(isActive: Boolean) {
        active = isActive
        activatePage(primaryPosition)
        if (!isActive) {
            // Only the recent page is notified when the tab goes inactive.
            recentPage.onDeactivated()
        }
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        super.setPrimaryItem(container, position, obj)
        primaryPosition = position
        activatePage(position)
    }

    fun setRecentItems(notificationItems: List<NotificationItem>, replace: Boolean) {
        recentPage.setItems(notificationItems, replace)
    }

    fun setSharedItems(notificationItems: List<NotificationItem>) {
        sharedPage.setItems(notificationItems)
    }

    /**
     * Both pages get the same state, whichever one is showing.
     */
    fun setRefreshing(refreshing: Boolean) {
        recentPage.setRefreshing(refreshing)
        sharedPage.setRefreshing(refreshing)
    }

    override fun getCount(): Int = 2

    /**
     * Both resource lookups return 0 for every position.
     */
    override fun getIconRes(position: Int): Int {
        return 0
    }

    override fun getTitleRes(position: Int): Int {
        return 0
    }

    /**
     * The page's root view is itself the key object returned by instantiateItem.
     */
    override fun isViewFromObject(view: View, obj: Any) = view === obj

    /**
     * Positions outside 0–1 throw, matching the fixed count of 2.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = when (position) {
            0 -> recentPage.rootView
            1 -> sharedPage.rootView
            else -> throw IllegalArgumentException("Can't create page for position " + position)
        }
        container.addView(view)

        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        when (position) {
            0 -> container.removeView(recentPage.rootView)
            1 -> container.removeView(sharedPage.rootView)
        }
    }

    fun scrollCurrentToTop() {
        // While primaryPosition is still -1, no page is scrolled.
        when (primaryPosition) {
            0 -> recentPage.scrollToTop()
            1 -> sharedPage.scrollToTop()
        }
    }

    companion object {

    }
}
