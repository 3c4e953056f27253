package flipboard.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.NotificationCompat
import flipboard.app.R
import flipboard.model.NotificationMessage
import flipboard.service.FlipboardUrlHandler

/**
 * Shows a push message as a system notification; a tap opens its action URL (or the app) through
 * the app's URL handler, which reports the open. A message that has expired is not shown.
 */
object NotificationScheduler {
    private const val CHANNEL_ID = "flipboard_notifications"

    fun schedule(context: Context, message: NotificationMessage) {
        if (message.expireAt > 0 && message.expireAt * 1000 < System.currentTimeMillis()) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
        }
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.fl_app_icon)
                .setContentTitle(message.title ?: context.getString(R.string.app_name))
                .setContentText(message.alert)
                .setAutoCancel(true)
        val id = (message.uid ?: message.actionURL ?: "").hashCode()
        // the handler reports the open (usage) and takes the notification away (id); with no action URL it opens the app as the launcher does
        val usage = Bundle().apply {
            putString("type", message.usage_event_type)
            putString("flab_cell_id", message.flab_cell_id)
            putString("flab_experiment_id", message.flab_experiment_id)
            putLong("timeReceived", System.currentTimeMillis())
        }
        val intent = (message.actionURL?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) } ?: Intent(context, FlipboardUrlHandler::class.java)).setPackage(context.packageName)
                .putExtra("extra_notification_usage", usage).putExtra("extra_notification_id", id)
        builder.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE))
        manager.notify(id, builder.build())
    }
}
