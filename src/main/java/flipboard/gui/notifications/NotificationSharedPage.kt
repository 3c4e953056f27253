/*
 * Builds the "shared with you" notification page: it inflates the layout and wires the list
 * adapter, empty view and swipe-to-refresh, then turns taps into navigation based on the item
 * type. The owner feeds it through setItems and controls the spinner through setRefreshing. A
 * pull-to-refresh gesture only runs the supplied callback; the page never stops the spinner
 * itself. logEnterEvent and scrollToTop are triggered from outside, by the pager adapter.
 */
package flipboard.gui.notifications

import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.section.SectionNavigator
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Navigation

internal class NotificationSharedPage(private val activity: FlipboardActivity, parent: ViewGroup?, onRefresh: (() -> Unit)) : AdapterView.OnItemClickListener {

    val rootView: View = activity.layoutInflater.inflate(R.layout.notifications_shared_with_you_fragment_layout, parent, false)
    private val listView = rootView.findViewById<ListView>(R.id.notifications_list)
    private val adapter = NotificationListAdapter(activity)
    private val refreshLayout: SwipeRefreshLayout = rootView.findViewById(R.id.swipe_container)
    /**
     * This section is read once, at construction, from whichever user is current then, and is
     * passed as the section context when a referred feed item is opened.
     */
    private val sharedSection: Section = FlipboardManager.instance.currentUser.flipboardSection

    init {
        val emptyView = rootView.findViewById<View>(R.id.empty_view)
        // The button opens the current user's own profile.
        rootView.findViewById<View>(R.id.find_friends_button).setOnClickListener {
            Navigation.openProfile(activity, FlipboardManager.instance.currentUser.userId, "notification")
        }
        refreshLayout.isEnabled = true
        refreshLayout.setOnRefreshListener { onRefresh.invoke() }
        refreshLayout.setColorSchemeResources(R.color.brand_red)
        listView.adapter = adapter
        listView.onItemClickListener = this
        // The ListView swaps in this view while the adapter has no rows.
        listView.emptyView = emptyView
    }

    internal fun setItems(sharedWithYouItems: List<NotificationItem>) {
        adapter.setItems(sharedWithYouItems)
    }

    internal fun scrollToTop() {
        listView.smoothScrollToPosition(0)
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val item = adapter.getNotificationItem(position)
        val userSession = FlipboardManager.instance.currentUser
        // Type 3 opens the shared-with-you magazine section. If the user doesn't already have that
        // section, a new one is built and added as pending.
        if (item.type == 3) {
            var section = userSession.findSection("auth/flipboard/curator/magazine/sharedwithyou")
            if (section == null) {
                section = Section("auth/flipboard/curator/magazine/sharedwithyou", null, "", "flipboard", null, false)
                userSession.addPendingSection(section)
            }
            // This is applied every time, to a found section as well as to a newly created one.
            section.isSubscribed = false
            val target = SectionNavigator.SectionNavigatorFactory.forSection(section)
            target.navigateTo(activity, "notification_list")
        } else if (item.type == 0) {
            val feedItem = item.feedItem
            // The tapped item's creation date is handed to the adapter's seen marker before
            // navigating.
            adapter.markSeen(feedItem.dateCreated)
            val notificationType = feedItem.notificationType
            val referredByItems = feedItem.referredByItems
            // A non-follow notification with referred items opens the first referred item. Follow
            // notifications, and notifications without referred items, fall back to the first
            // section link.
            if (notificationType != Notifications.NotificationType.TYPE_FOLLOW.typeName && referredByItems != null && referredByItems.isNotEmpty()) {
                // Logged-out users get no navigation on this branch and don't fall through to the
                // section-link path.
                if (!FlipboardManager.instance.currentUser.isLoggedIn) {
                    return
                }
                Navigation.openFeedItem(activity, sharedSection, referredByItems[0], "notification_list", false, true, feedItem.authorDisplayName)
            } else {
                val sectionLinks = feedItem.sectionLinks
                // A null or empty link list means the tap does nothing.
                if (sectionLinks != null) {
                    val link = sectionLinks.firstOrNull()
                    if (link != null) {
                        val target = SectionNavigator.SectionNavigatorFactory.fromLink(link)
                        target.navigateTo(activity, "notification_list")
                    }
                }
            }
        }
    }

    internal fun logEnterEvent() {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "notification_shared_with_you")
                .submit()
    }

    internal fun setRefreshing(refreshing: Boolean) {
        refreshLayout.isRefreshing = refreshing
    }
}
