package flipboard.service

import android.content.Intent
import flipboard.model.FeedItem

/**
 * Sharing into the Messenger app. It is active when Messenger is installed on the device; an
 * item is then sent there as a plain text share of its link.
 */
object FacebookMessengerProxy {
    private const val MESSENGER_PACKAGE = "com.facebook.orca"

    @JvmStatic
    val isActive: Boolean
        get() = try {
            FlipboardManager.instance.appContext.packageManager.getPackageInfo(MESSENGER_PACKAGE, 0)
            true
        } catch (e: Exception) {
            false
        }

    /** Sends the item's link (with its title) to Messenger; items without a link are not sent. */
    @JvmStatic
    fun sendItem(section: Section?, item: FeedItem) {
        val url = item.sourceURL ?: return
        val intent = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .setPackage(MESSENGER_PACKAGE)
                .putExtra(Intent.EXTRA_TEXT, url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        item.title?.let { intent.putExtra(Intent.EXTRA_SUBJECT, it) }
        FlipboardManager.instance.appContext.startActivity(intent)
    }
}
