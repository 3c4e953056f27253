package flipboard.util

import android.app.Activity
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
}
