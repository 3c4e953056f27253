/*
 * Row tagged RELATED_MAGAZINES that carries a list of magazines.
 */
package flipboard.gui.comments

import flipboard.model.Magazine

class RelatedMagazinesItem(val relatedMagazineList:List<Magazine>):
        CommentListItem(CommentItemType.RELATED_MAGAZINES)
