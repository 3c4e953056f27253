package flipboard.gui.comments

/**
 * One row of the comment list; its type decides how CommentsAdapter shows it.
 */
abstract class CommentListItem(val type: CommentItemType)
