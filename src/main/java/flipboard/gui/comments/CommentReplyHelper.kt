/*
 * Holds the feed item and optional comment that a reply targets, and offers mention suggestions
 * drawn from that item's commentary. setFeedItem and setCommentToReply each set all three pieces
 * of state together, so replyMode is REPLY_TO_COMMENT exactly when a comment is set.
 * searchComments reads the current feed item when it is called and pipes its commentary through
 * CommentSearchFilter and then CommentToSearchResultMapper.
 */
package flipboard.gui.comments

import android.content.Context
import flipboard.app.R
import flipboard.gui.FLMentionEditText
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.SearchResultItem
import rx.Observable

class CommentReplyHelper(val mentionEditText: FLMentionEditText) {
    private var currentFeedItem: FeedItem? = null
    private var currentComment: Commentary? = null
    var replyMode = ReplyMode.REPLY_TO_THREAD
        private set

    fun getFeedItem(): FeedItem? {
        return currentFeedItem
    }

    fun getComment(): Commentary? {
        return currentComment
    }

    fun searchComments(context: Context, searchTerm: String): Observable<SearchResultItem> {
        var searchObservable = Observable.empty<SearchResultItem>()
        val commentary = currentFeedItem?.commentary?.commentary
        // With no feed item or no commentary list, the result stays an empty Observable that
        // completes without emitting.
        if (commentary != null) {
            // Drop the leading mention character before matching author names
            val term = searchTerm.substring(1, searchTerm.length)
            val authorIconSize = context.resources.getDimensionPixelSize(R.dimen.author_icon_size)
            // The filter gets the term without its first character, while the mapper gets the full
            // searchTerm; for example, "@ann" keeps comments whose author name contains "ann".
            searchObservable = Observable.from(commentary).filter(CommentSearchFilter(term)).map(CommentToSearchResultMapper(authorIconSize, searchTerm, context))
        }
        return searchObservable
    }

    fun setFeedItem(feedItem: FeedItem?) {
        currentFeedItem = feedItem
        currentComment = null
        replyMode = ReplyMode.REPLY_TO_THREAD
    }

    fun setCommentToReply(feedItem: FeedItem, comment: Commentary) {
        currentFeedItem = feedItem
        currentComment = comment
        replyMode = ReplyMode.REPLY_TO_COMMENT
    }
}
