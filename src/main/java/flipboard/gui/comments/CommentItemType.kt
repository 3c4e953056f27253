/*
 * Names the row kinds that comment list items pass to CommentListItem.
 */
package flipboard.gui.comments

enum class CommentItemType {
    LOCAL_COMMENTARY_HEADER,
    GLOBAL_COMMENTARY_HEADER,
    QUOTE,
    THREAD_OVERFLOW,
    REPLY_TO_THREAD_BUTTON,
    COMMENT,
    COMMENT_OVERFLOW,
    HIDDEN_COMMENT_OVERFLOW,
    RELATED_MAGAZINES
}
