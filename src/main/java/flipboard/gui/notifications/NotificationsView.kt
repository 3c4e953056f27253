/*
 * Builds the notifications screen: a tab pager of recent and shared lists inside a FrameLayout,
 * fed from the current user's notifications section. When that section exists, init subscribes to
 * its item events and keeps only Loading, Finished and Error. These are handled on the main thread
 * to toggle the refreshing indicator, update the cache and redraw. tryFetchNotifications requests
 * a refresh and immediately shows what the section already holds. loadSection splits items into
 * the two tabs with placeholders. enterFrom activates the adapter and fetches, recycle deactivates
 * it, and unsubscribe ends the event subscription.
 */
package flipboard.gui.notifications

import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.FrameLayout
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.NavigableView
import flipboard.gui.tabs.SlidingTabLayout
import flipboard.service.ConfigHelper
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.refreshSectionWithLimit
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.observeOnMain as observeOnMainThread
import flipboard.util.Navigation
import flipboard.util.ViewUtil
import rx.Subscription
import rx.functions.Action1
import rx.functions.Func1

class NotificationsView(private val activity: FlipboardActivity, showTitle: Boolean, showShared: Boolean) : NavigableView {

    /**
     * The adapter gets a reference to tryFetchNotifications so it can start a fetch itself.
     */
    private val pagerAdapter = NotificationsPagerAdapter(activity, this::tryFetchNotifications)
    private val contentFrame: FrameLayout = FrameLayout(activity)
    /**
     * When this is null, no event subscription is made and tryFetchNotifications does nothing.
     */
    private val section: Section?
    private var subscription: Subscription? = null

    init {
        section = FlipboardManager.instance.currentUser.notificationsSection

        val subTabLayout = activity.layoutInflater.inflate(R.layout.notifications_sub_tabs, contentFrame, false)
        val subTabPager = subTabLayout.findViewById<ViewPager>(R.id.notification_sub_tab_pager)
        val subTabStrip = subTabLayout.findViewById<SlidingTabLayout>(R.id.notification_sub_sliding_tabs)
        val tabTitleView = subTabLayout.findViewById<View>(R.id.notification_sub_tab_title)

        subTabPager.adapter = pagerAdapter
        if (!showTitle) {
            tabTitleView.visibility = View.GONE
        }
        subTabStrip.setupWithPager(1, subTabPager, pagerAdapter)
        subTabStrip.setSelectedIndicatorColors(ContextCompat.getColor(activity, R.color.brand_red))

        subTabLayout.findViewById<View>(R.id.notification_sub_tab_settings).setOnClickListener { Navigation.openSettings(activity, 1) }
        subTabLayout.findViewById<View>(R.id.notification_refresh_button).setOnClickListener { tryFetchNotifications() }

        if (showShared) {
            // Opens the shared page (index 1) directly, without a scroll animation.
            subTabPager.setCurrentItem(1, false)
        }

        contentFrame.addView(subTabLayout)
        section?.let {
            val filteredEvents = ViewUtil.bindTo(it.itemEventBus.events(), contentFrame)
                    .filter(SectionEventFilter)
            // All the work happens in doOnNext, so the subscriber itself ignores the events.
            subscription = filteredEvents.observeOnMainThread().doOnNext(SectionEventHandler(it, this)).subscribe(EmptySubscriber())
        }
    }

    override val view: View
        get() = contentFrame

    override fun recycle() {
        pagerAdapter.setActive(false)
    }

    override fun enterFrom(source: String?) {
        pagerAdapter.setActive(true)
        tryFetchNotifications()
    }

    fun unsubscribe() {
        subscription?.unsubscribe()
    }

    fun refresh() {
        pagerAdapter.scrollCurrentToTop()
    }

    private fun tryFetchNotifications() {
        section?.let {
            // A false result turns the refreshing indicator off here. In both cases the section's
            // current items are shown at once, marked as not cached.
            if (!refreshSectionWithLimit(section, false,
                    ConfigHelper.getConfig().notificationFetchLimitOverride)) {
                pagerAdapter.setRefreshing(false)
            }

            loadSection(section, false)
        }
    }

    private class SectionEventHandler constructor(private val section: Section, private val notificationsView: NotificationsView) : Action1<Section.ItemEvent> {
        override fun call(event: Section.ItemEvent) {
            onSectionResult(event)
        }

        /**
         * Loading from cache leaves the indicator off, and only a network load turns it on.
         * Finished shows the items and marks them as cached only when some exist. Error redraws
         * the existing items as not cached and stops the indicator.
         */
        fun onSectionResult(event: Section.ItemEvent) {
            if (event is Section.ItemEvent.Loading) {
                if (!event.isFromCache) {
                    notificationsView.pagerAdapter.setRefreshing(true)
                }
            } else if (event is Section.ItemEvent.Finished) {
                val sectionItems = section.getItems()
                val hasItems = sectionItems.isNotEmpty()
                // cache the loaded items
                if (hasItems) {
                    FlipboardManager.instance.cacheSectionItems(section, sectionItems)

                    // The unread count is reset only when the load produced items, so an empty
                    // result leaves it unchanged.
                    FlipboardManager.instance.currentUser.unreadCount = 0
                }

                notificationsView.loadSection(section, hasItems)
                notificationsView.pagerAdapter.setRefreshing(false)
            } else {
                notificationsView.loadSection(section, false)
                notificationsView.pagerAdapter.setRefreshing(false)
            }
        }
    }

    private fun loadSection(section: Section, cached: Boolean) {
        val recentItems: List<NotificationItem>
        val sharedItems: List<NotificationItem>

        // Muted items are dropped before either tab is built, so they never reach the placeholder
        // checks.
        val sectionItems = section.getItems().filter { f -> !FlipboardManager.instance.currentUser.isMuted(f) }

        val notificationItems = sectionItems.map { NotificationItem.fromFeedItem(it) }
        val isAuthenticated = FlipboardManager.instance.currentUser.isLoggedIn
        // When the list is empty and the section is loaded, both tabs show the empty placeholder
        // even if the user is logged out. The login placeholder appears only when the list is
        // empty, the section is not loaded and the user is not logged in.
        val showEmptyPlaceholder = notificationItems.isEmpty() && section.isLoaded
        val showLoginPlaceholder = notificationItems.isEmpty() && !isAuthenticated
        if (showEmptyPlaceholder) {
            recentItems = listOf(NotificationItem.emptyPlaceholder())
        } else if (showLoginPlaceholder) {
            recentItems = listOf(NotificationItem.loginPlaceholder())
        } else {
            // Items with a null feedItem do not match the shared-with type, so they count as
            // recent.
            val nonSharedItems = notificationItems.filter { notif -> !(notif.feedItem?.notificationType == Notifications.NotificationType.TYPE_SHARED_WITH.typeName) }
            recentItems = when {
                // For example, a logged-in user with a non-local section and 3 recent items gets 4
                // entries: the 3 items, then an empty placeholder.
                section.isLocal || !isAuthenticated -> nonSharedItems
                else -> nonSharedItems + NotificationItem.emptyPlaceholder()
            }
        }

        if (showEmptyPlaceholder) {
            sharedItems = listOf(NotificationItem.emptyPlaceholder())
        } else if (showLoginPlaceholder) {
            sharedItems = listOf(NotificationItem.loginPlaceholder())
        } else {
            val sharedList = notificationItems.filter { notif -> notif.feedItem?.notificationType == Notifications.NotificationType.TYPE_SHARED_WITH.typeName }
            sharedItems = when {
                // A non-empty shared list gets a header item appended at its end. An empty one
                // stays empty and gets no placeholder.
                sharedList.isNotEmpty() -> sharedList + NotificationItem.headerItem()
                else -> sharedList
            }
        }

        // Recent items carry the cached flag, while shared items are set without it.
        pagerAdapter.setRecentItems(recentItems, cached)
        pagerAdapter.setSharedItems(sharedItems)
    }

    private object SectionEventFilter : Func1<Section.ItemEvent, Boolean> {
        override fun call(event: Section.ItemEvent): Boolean {
            return isTerminalEvent(event)
        }

        /**
         * Passes Loading, Finished and Error events. Any other ItemEvent subtype is dropped before
         * reaching SectionEventHandler.
         */
        fun isTerminalEvent(event: Section.ItemEvent): Boolean {
            return event is Section.ItemEvent.Loading ||
                    event is Section.ItemEvent.Finished ||
                    event is Section.ItemEvent.Error
        }
    }
}
