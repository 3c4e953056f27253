package flipboard.gui.notifications

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R

/**
 * The rows of a notification list. A notification newer than the last one marked seen is drawn
 * in bold.
 */
internal class NotificationListAdapter(private val activity: FlipboardActivity) : BaseAdapter() {

    private var items: List<NotificationItem> = emptyList()
    private var seenUpTo = 0L

    fun setItems(notificationItems: List<NotificationItem>) {
        // the placeholder after real notifications only ends the list: no row of its own
        items = notificationItems.takeIf { it.size == 1 } ?: notificationItems.filter { it.type != NotificationItem.TYPE_EMPTY }
        notifyDataSetChanged()
    }

    fun getNotificationItem(position: Int): NotificationItem = items[position]

    /** Marks every notification created at or before [date] (in seconds, as the server sends it) as seen. */
    fun markSeen(date: Long?) {
        if (date != null && date > seenUpTo) {
            seenUpTo = date
            notifyDataSetChanged()
        }
    }

    fun isUnread(item: NotificationItem): Boolean {
        val created = item.feedItem?.dateCreated ?: return false
        return created > seenUpTo
    }

    /** The date of the newest notification shown, or null when none is. */
    fun newestDate(): Long? = items.mapNotNull { it.feedItem?.dateCreated }.maxOrNull()

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = convertView as? TextView ?: TextView(activity).apply {
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
        }
        val item = items[position]
        row.text = when (item.type) {
            NotificationItem.TYPE_NOTIFICATION -> item.feedItem.plainText ?: item.feedItem.title
            NotificationItem.TYPE_EMPTY -> activity.getString(R.string.notifications_empty)
            NotificationItem.TYPE_LOGIN -> activity.getString(R.string.notifications_login_required)
            else -> activity.getString(R.string.shared_with_you)
        }
        row.setTypeface(null, if (isUnread(item)) Typeface.BOLD else Typeface.NORMAL)
        return row
    }
}
