package flipboard.gui.notifications

import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.section.SectionNavigator
import flipboard.toolbox.usage.UsageEvent

/**
 * The "Recent" page of the notifications tab: every notification but the shared-with ones, newest
 * first, with pull to refresh. Tapping a notification opens its first section link; leaving the
 * tab marks everything shown as seen.
 */
internal class RecentNotificationsPage(private val activity: FlipboardActivity, parent: ViewGroup?, onRefresh: () -> Unit) : AdapterView.OnItemClickListener {

    private val refreshLayout = SwipeRefreshLayout(activity)
    private val listView = ListView(activity)
    private val adapter = NotificationListAdapter(activity)
    val rootView: View = refreshLayout

    init {
        refreshLayout.addView(listView)
        refreshLayout.setOnRefreshListener { onRefresh.invoke() }
        refreshLayout.setColorSchemeResources(R.color.brand_red)
        listView.adapter = adapter
        listView.onItemClickListener = this
    }

    /** Shows [notificationItems]; items fresh from the server ([replace]) bring the list back to its top. */
    fun setItems(notificationItems: List<NotificationItem>, replace: Boolean) {
        adapter.setItems(notificationItems)
        if (replace) {
            listView.setSelection(0)
        }
    }

    fun setRefreshing(refreshing: Boolean) {
        refreshLayout.isRefreshing = refreshing
    }

    fun scrollToTop() {
        listView.smoothScrollToPosition(0)
    }

    fun logEnterEvent() {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "notification_recent")
                .submit()
    }

    /** The notifications seen on this visit are no longer new. */
    fun onDeactivated() {
        adapter.markSeen(adapter.newestDate())
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val item = adapter.getNotificationItem(position)
        when (item.type) {
            NotificationItem.TYPE_NOTIFICATION -> {
                adapter.markSeen(item.feedItem.dateCreated)
                val link = item.feedItem.sectionLinks?.firstOrNull() ?: return
                SectionNavigator.SectionNavigatorFactory.fromLink(link).navigateTo(activity, "notification_list")
            }
        }
    }
}
