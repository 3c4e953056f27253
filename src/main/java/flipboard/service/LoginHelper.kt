package flipboard.service

import android.content.Intent

/**
 * Asks the user to sign in to a service again when its credentials stopped working.
 */
object LoginHelper {
    fun relogin(service: String?) {
        val context = FlipboardManager.instance.appContext
        val intent = Intent().setClassName(context, "flipboard.activities.ServiceLoginActivity")
                .putExtra("service", service)
                .putExtra("relogin", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        }
    }
}
