package flipboard.gui.section

import flipboard.model.FeedItem

/** The items laid out together on one page of a section. */
class Group(val items: List<FeedItem>)
