/*
 * Row tagged LOCAL_COMMENTARY_HEADER that holds a feed item and an optional, nullable section.
 */
package flipboard.gui.comments

import flipboard.model.FeedItem
import flipboard.service.Section

class LocalCommentaryHeaderItem(val section: Section?,
                                val item: FeedItem):
        CommentListItem(CommentItemType.LOCAL_COMMENTARY_HEADER)
