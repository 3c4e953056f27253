package flipboard.service

import flipboard.model.CommentaryResult
import flipboard.toolbox.subscribeOnIo
import flipboard.util.Logger

/**
 * Fetches the activity (likes, comments, metrics) of the items [itemActivityIds] from the server
 * and hands each item's result to [onResult] (on a background thread).
 */
fun FlipboardManager.fetchItemActivity(itemActivityIds: List<String>, onResult: (CommentaryResult.Item) -> Unit) {
    flapClient2.client.commentary(itemActivityIds, true)
            .subscribeOnIo()
            .subscribe({ result -> result?.items?.forEach(onResult) }, { Logger.main.warning("item activity failed: %s", it) })
}
