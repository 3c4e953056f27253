/*
 * Shows a reminder notification that reopens first launch, driven by a one-shot alarm.
 * scheduleReminder sets the alarm for 24 hours ahead and cancelReminder removes it; both build the
 * same broadcast PendingIntent, so they match. When the alarm fires, onReceive posts the
 * notification only if first launch is still unfinished, and onOpenedFromReminder logs a usage
 * event for the tap.
 */
package flipboard.receivers

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.LaunchIntents

/**
 * Reminds a user who left the first launch unfinished, a day later, with a notification that
 * opens the first-launch screen again.
 */
class FirstLaunchReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // If first launch was completed in the meantime, the alarm ends without showing anything.
        if (!FlipboardManager.instance.isFirstLaunch()) {
            return
        }
        val open = LaunchIntents.firstLaunchIntent(context).putExtra("extra_from_reminder_notification", true)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist from API 26; earlier versions take the channel id but ignore
        // it.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL, context.getString(R.string.first_launch_reminder_title), NotificationManager.IMPORTANCE_DEFAULT))
        }
        val notification = NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.fl_app_icon)
                .setContentTitle(context.getString(R.string.first_launch_reminder_title))
                .setContentText(context.getString(R.string.first_launch_reminder_text))
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build()
        // A fixed id, so a second reminder replaces the first instead of stacking.
        manager.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        private const val CHANNEL = "first_launch_reminder"
        private const val NOTIFICATION_ID = 4101
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
         */
        private const val DELAY_MS = 24 * 60 * 60 * 1000L

        /**
         * Request code 0 and the same explicit intent each time, so cancel finds the alarm that
         * schedule set, and a new schedule replaces an older one.
         */
        private fun pendingIntent(context: Context): PendingIntent =
                PendingIntent.getBroadcast(context, 0, Intent(context, FirstLaunchReminderReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        @JvmStatic
        fun scheduleReminder(context: Context) {
            val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // RTC does not wake the device; the reminder fires at the first wake after the time
            // passes.
            alarms.set(AlarmManager.RTC, System.currentTimeMillis() + DELAY_MS, pendingIntent(context))
        }

        @JvmStatic
        fun cancelReminder(context: Context) {
            val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarms.cancel(pendingIntent(context))
        }

        @JvmStatic
        fun onOpenedFromReminder() {
            UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, "reminder")
                    .submit()
        }

        @JvmStatic
        fun onNotificationOpened() = onOpenedFromReminder()
    }
}
