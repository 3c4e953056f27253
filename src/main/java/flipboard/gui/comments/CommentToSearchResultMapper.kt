/*
 * Rx mapping function that turns a comment into a profile-type search result for its author. The
 * result carries the author's id and display name, the reply-button string as its description, and
 * an author image fitted to a square authorIconSize pixels on each side.
 */
package flipboard.gui.comments

import android.content.Context
import flipboard.app.R
import flipboard.model.Commentary
import flipboard.model.SearchResultItem
import rx.functions.Func1

internal class CommentToSearchResultMapper(private val authorIconSize: Int,
                                           private val searchTerm: String,
                                           private val context: Context): Func1<Commentary, SearchResultItem> {
    override fun call(commentary: Commentary): SearchResultItem {
        return toSearchResult(commentary);
    }

    fun toSearchResult(comment: Commentary): SearchResultItem {
        var result = SearchResultItem()
        result.userid = comment.userid
        result.title = comment.authorDisplayName
        result.feedType = SearchResultItem.FEED_TYPE_PROFILE
        result.description = context.resources.getString(R.string.reply_button)
        // Without an author image, imageURL keeps SearchResultItem's default value.
        if (comment.authorImage != null) {
            result.imageURL = comment.authorImage.getBestFitUrl(authorIconSize, authorIconSize)
        }
        return result;
    }
}
