/*
 * Rx predicate that keeps only commentary of type "comment" whose author display name contains the
 * search term, ignoring case.
 */
package flipboard.gui.comments

import flipboard.model.Commentary
import flipboard.toolbox.containsIgnoreCase
import rx.functions.Func1

internal class CommentSearchFilter(private val searchTerm: String): Func1<Commentary, Boolean> {
    override fun call(commentary: Commentary): Boolean {
        return matchesSearch(commentary);
    }

    fun matchesSearch(comment: Commentary): Boolean {
        // Items of any other type fail before the name is checked.
        return "comment" == comment.type
                && containsIgnoreCase(comment.authorDisplayName, searchTerm, true)
    }
}
