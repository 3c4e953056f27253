/*
 * Row tagged REPLY_TO_THREAD_BUTTON that holds a feed item, a position and a divider flag.
 */
package flipboard.gui.comments

import flipboard.model.FeedItem

class ReplyToThreadButtonItem(val feedItem: FeedItem,
                              val position: Int,
                              val showDivider: Boolean):
        CommentListItem(CommentItemType.REPLY_TO_THREAD_BUTTON)
