package flipboard.util

import android.content.Context
import android.text.format.DateUtils

/** Dates as the item views show them. */
object DateFormatter {
    /**
     * [timeMs] as a time relative to now ("5 min. ago", "Yesterday"), abbreviated when
     * [abbreviated]; dates more than a week back as a date.
     */
    @JvmStatic
    fun format(context: Context, timeMs: Long, abbreviated: Boolean): CharSequence {
        val now = System.currentTimeMillis()
        if (now - timeMs > DateUtils.WEEK_IN_MILLIS) {
            return DateUtils.formatDateTime(context, timeMs, DateUtils.FORMAT_SHOW_DATE or if (abbreviated) DateUtils.FORMAT_ABBREV_MONTH else 0)
        }
        return DateUtils.getRelativeTimeSpanString(timeMs, now, DateUtils.MINUTE_IN_MILLIS, if (abbreviated) DateUtils.FORMAT_ABBREV_RELATIVE else 0)
    }
}
