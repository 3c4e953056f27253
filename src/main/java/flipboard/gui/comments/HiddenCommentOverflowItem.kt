/*
 * Row tagged HIDDEN_COMMENT_OVERFLOW that holds a result item and the hidden comments its holder
 * counts.
 */
package flipboard.gui.comments

import flipboard.model.Commentary
import flipboard.model.CommentaryResult

class HiddenCommentOverflowItem(val resultItem: CommentaryResult.Item,
                                val hiddenCommentsList: List<Commentary>):
        CommentListItem(CommentItemType.HIDDEN_COMMENT_OVERFLOW)
