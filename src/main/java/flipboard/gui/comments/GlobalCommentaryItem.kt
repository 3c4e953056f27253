/*
 * List row tagged GLOBAL_COMMENTARY_HEADER that carries one commentary result item.
 */
package flipboard.gui.comments

import flipboard.model.CommentaryResult

class GlobalCommentaryItem(val commentaryResultItem: CommentaryResult.Item): CommentListItem(CommentItemType.GLOBAL_COMMENTARY_HEADER)
