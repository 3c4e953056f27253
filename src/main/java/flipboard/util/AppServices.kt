package flipboard.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.events.EmptySubscriber

/**
 * The actions a user takes on an item from its menus and action bars: like, flip, share, open,
 * read later, remove, promote to cover, report.
 */
object AppServices {

    @JvmStatic
    val flipboardManager: FlipboardManager
        get() = FlipboardManager.instance

    /**
     * Likes [itemToLike] when it is not liked yet, else unlikes it. The state shows at once and
     * goes back when the server refuses.
     */
    @JvmStatic
    fun toggleLike(activity: Activity?, section: Section, item: FeedItem, itemToLike: FeedItem, navFrom: String) {
        val socialId = itemToLike.socialId ?: return
        flipboardManager.flapClient.likeItem2(item, itemToLike, section, socialId, !itemToLike.isLiked, navFrom)
                .subscribe(EmptySubscriber())
    }

    /** Opens the item's page in the browser; an item without a link opens nothing. */
    @JvmStatic
    fun openInBrowser(activity: Activity, item: FeedItem) {
        val url = item.sourceURL ?: return
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /** Offers the item's link (and title) to the apps that take a text share. */
    @JvmStatic
    fun shareItem(activity: Activity, item: FeedItem, section: Section?, navFrom: String) {
        val url = item.sourceURL ?: return
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
        item.title?.let { intent.putExtra(Intent.EXTRA_SUBJECT, it) }
        activity.startActivity(Intent.createChooser(intent, null))
    }
}
