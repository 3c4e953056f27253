package flipboard.notifications

import android.app.NotificationManager
import android.content.Context

/** What follows a tap on a push message. */
object PushNotificationHelper {
    /** The message [id] was opened: its notification goes away (-1: none). */
    @JvmStatic
    fun trackOpened(context: Context, id: Int) {
        if (id != -1) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(id)
        }
    }
}
