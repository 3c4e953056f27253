package flipboard.service

import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.toolbox.MapUtil
import flipboard.toolbox.StringFormatter
import flipboard.util.Logger

internal class CommentaryCallback(
        val appManager: FlipboardManager,
        private val feedItemsById: HashMap<String, FeedItem>,
        private val callback: FlapClient.CommentaryCallback?,
        val pendingItems: ArrayList<FeedItem>
) : FlapClient.CommentaryCallback {
    /**
     * This counter lives on the instance, and retries reuse the instance, so it counts errors
     * across every attempt.
     */
    private var retryCount: Int = 0

    override fun onSuccess(result: CommentaryResult?) {
        // A null result or null item list updates nothing, but the callback is still notified.
        result?.items?.forEach { commentaryItem ->
            feedItemsById[commentaryItem.id].let { feedItem ->
                if (feedItem == null) {
                    // Items whose id is not in the map are logged and skipped.
                    appManager.logger.warn("Null item for %s", commentaryItem.id)
                } else {
                    if (feedItem.commentary.commentary != null && commentaryItem.commentary != null) {
                        // There may have been commentary rendered already using the item in the feedItemsById map.
                        // Here, we are merging the new and the old items: all new comments are kept and old
                        // tweets are copied into the new item.
                        val oldComments = feedItem.commentary.commentary
                        val newComments = commentaryItem.commentary

                        // construct a list of commentary objects from both old and new ones. All new comments are added
                        // to the output list. Old tweets are added only if no new comment has the same text.
                        val commentary = ArrayList<Commentary>()
                        // New comments come first, and all of them are kept.
                        commentary.addAll(newComments)

                        for (oldComment in oldComments) {
                            // Only old comments from twitter are carried over; other old comments
                            // are dropped.
                            if (oldComment.service == "twitter") {
                                var foundNewer = false
                                val oldComment1 = oldComment
                                newComments.forEach { newComment ->
                                    if (!MapUtil.isEmpty(oldComment1.text) && !MapUtil.isEmpty(newComment.text) && oldComment1.text == newComment.text) {
                                        foundNewer = true
                                    }
                                }
                                if (!foundNewer) {
                                    commentary.add(oldComment)
                                    // Example: three new comments and two old tweets, one of them
                                    // sharing a new text, give four comments and raise the count
                                    // by one.
                                    commentaryItem.commentCount++
                                }
                            }
                        }
                        commentaryItem.commentary = commentary
                    }
                    feedItem.setNewCommentary(commentaryItem)
                }
            }
        }
        callback?.onSuccess(result)
    }

    override fun onError(message: String) {
        // If the request failed, try a couple times after a delay
        Logger.main.warn("Failed to get commentary: %s", message)
        // The count is raised before the check, so the first and second errors retry and the third
        // does not.
        retryCount++
        val retrying = retryCount <= 2 && appManager.networkManager2.isConnected()
        if (retrying) {
            Logger.main.info("    retrying...")
            // The retry waits 2000 ms and passes this same instance back in.
            appManager.postDelayed(2000, RetryRunnable(this))
        }
        // Example: "timeout;retrying:true" is the message on the first or second error while connected.
        val fullMessage = StringFormatter.format("%s;retrying:%s", message, retrying)
        callback?.onError(fullMessage)
    }
}
