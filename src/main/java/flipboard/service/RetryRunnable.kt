/*
 * Requests commentary again for the callback's pending items and skips items without an activity
 * id.
 */
package flipboard.service

internal class RetryRunnable(private val callback: CommentaryCallback) : Runnable {
    override fun run() {
        callback.appManager.flapApi.fetchCommentary(callback.appManager.currentUser, callback.pendingItems.mapNotNull { it.itemActivityId }, callback)
    }
}
