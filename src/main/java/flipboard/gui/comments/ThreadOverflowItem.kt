/*
 * Row tagged THREAD_OVERFLOW that carries only an overflow count.
 */
package flipboard.gui.comments

class ThreadOverflowItem(val overflowCount: Int):
        CommentListItem(CommentItemType.THREAD_OVERFLOW)
